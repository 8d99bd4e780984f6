/*
 * Defines two fixed Chinese text blocks, a user agreement and a privacy policy, plus two Compose
 * dialogs. One dialog shows any title and body in a card, and the other asks for consent before an
 * avatar photo is picked. Both take a DFColors palette c for card and text colors and report user
 * actions only through callbacks. Each dialog stays visible while it is composed, so the caller
 * must stop composing it when a callback fires.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * The raw string has no placeholders; trimIndent drops the blank first and last lines and any
 * shared leading indentation, so the text starts at its first sentence.
 */
val TERMS_TEXT = """
欢迎使用「工具助手（公益中学版）」（以下简称"本应用"）。

一、关于本应用
本应用是一款面向《三角洲行动》玩家的辅助工具，提供卡战备方案查询、改枪码查询、游戏资讯浏览和玩家交流社区。本应用由个人开发者独立开发并运营，通过官方网站 https://tools.example/app/ 向用户提供安卓版本下载。

二、账号
你可以注册账号以使用社区功能。请勿使用违法违规的昵称与头像，请勿发布涉及人身攻击、政治敏感、色情暴力、赌博诈骗、外挂交易的内容。你应对自己账号下的一切行为负责。

三、社区规范
1. 禁止发布违反中国法律法规的内容；
2. 禁止发布游戏外挂、脚本、代练、账号交易等相关信息；
3. 禁止发布辱骂、地域歧视、人身攻击类内容；
4. 禁止恶意刷屏、广告推广；
5. 你发布的帖子、评论、图片由你自己负责，本应用有权对违规内容进行删除，并有权对违规账号做出禁言、封禁处理。

四、内容来源
本应用中的卡战备数据、武器数据来自第三方公开数据接口，仅供参考。游戏实际数值请以《三角洲行动》官方为准，本应用不对数据误差造成的游戏内损失承担责任。本应用与腾讯公司及《三角洲行动》官方无任何关联。

五、免责
本应用为免费工具，按"现状"提供。我们会尽力保证服务可用，但不对服务中断、数据丢失承担赔偿责任。

六、变更
本协议可能随功能调整而更新，更新后继续使用即视为接受新版本。
""".trimIndent()

/**
 * Same trimIndent handling as TERMS_TEXT; it is a plain constant, so changing the policy means
 * editing this literal.
 */
val PRIVACY_TEXT = """
本应用非常重视你的隐私。以下是我们在安卓端实际收集和使用的全部信息：

一、我们收集什么
1. 账号信息：你注册时填写的用户名、经过加密处理的密码（服务器只保存不可逆的哈希值，我们无法看到你的原始密码）。
2. 资料信息：你自愿填写的个人简介、你主动选择的头像图片。
3. 内容信息：你在社区发布的帖子、评论、图片。
4. 在线时长：为了统计在线时长，应用会每 5 分钟向服务器发送一次心跳，记录你最后一次活跃的时间。这只是个时长数字，不包含任何位置或行为轨迹。

二、我们不收集什么
1. 不读取你的通讯录、短信、通话记录；
2. 不获取你的位置信息；
3. 不扫描你的相册——选择头像时使用的是安卓系统自带的照片选择器，应用只能拿到你亲手选中的那一张图片，没有权限浏览其他照片；
4. 不收集设备标识符、广告标识符，没有接入任何第三方广告或数据分析 SDK。

三、数据存在哪
数据保存在开发者自有的服务器（位于中国杭州的阿里云 ECS），仅用于本应用的正常功能。

四、你的权利
你可以随时修改个人资料、删除自己发布的帖子；可以在"我的 → 注销账号"中永久删除账号及该账号下的全部数据，此操作不可恢复。

五、未成年人
如果你是未成年人，请在监护人知情同意的前提下使用本应用。
""".trimIndent()

// 法律文档弹窗
@Composable
fun DocDialog(title: String, body: String, c: DFColors, onClose: () -> Unit) {
    // A back press or a tap outside calls onClose, so dismissing behaves exactly like the button.
    Dialog(onDismissRequest = onClose) {
        // Capping the card at 560dp keeps a long body inside the window, which is what lets the
        // body text scroll instead of growing the dialog.
        Card(modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp),
             shape = RoundedCornerShape(16.dp),
             colors = CardDefaults.cardColors(containerColor = c.card)) {
            Column(Modifier.fillMaxWidth().padding(20.dp)) {
                Text(title, color = c.textPrimary,
                     fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Spacer(Modifier.height(12.dp))
                Text(body, color = c.textSecondary, fontSize = 14.sp, lineHeight = 20.sp,
                     modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()))
                Spacer(Modifier.height(16.dp))
                Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("我知道了") }
            }
        }
    }
}

// 相册使用提示弹窗
@Composable
fun PhotoConsentDialog(c: DFColors, onCancel: () -> Unit, onAgree: () -> Unit) {
    // Dismissing maps to cancel, so onAgree fires only from the explicit button.
    Dialog(onDismissRequest = onCancel) {
        // No height cap here because the message is short and fixed.
        Card(shape = RoundedCornerShape(16.dp),
             colors = CardDefaults.cardColors(containerColor = c.card)) {
            Column(Modifier.fillMaxWidth().padding(20.dp)) {
                Text("使用相册提示", color = c.textPrimary,
                     fontWeight= FontWeight.Bold, fontSize = 16.sp)
                Spacer(Modifier.height(12.dp))
                Text("你将从相册选择一张头像照片。安卓系统自带的照片选择器会自动处理相册权限，本应用不会读取或收集你的其他照片。",
                     color = c.textSecondary, fontSize = 14.sp, lineHeight = 20.sp)
                Spacer(Modifier.height(20.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Both buttons use weight(1f), so they split the row width left after the 12dp
                    // spacer equally.
                    OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) { Text("取消") }
                    Spacer(Modifier.width(12.dp))
                    Button(onClick = onAgree, modifier = Modifier.weight(1f)) { Text("选择照片") }
                }
            }
        }
    }
}
