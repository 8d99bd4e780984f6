/*
 * Shows a feedback form with a back link, a content field, an optional contact field and a submit
 * button, and sends the entered text when the button is tapped. FeedbackScreen owns all form state
 * and hands the two text values and their setters to FeedbackFields, which only draws the inputs.
 * A tap checks the input, reads Session.token, sets submitting and launches sendFeedback in a
 * coroutine. Its success callback shows a thank-you toast and leaves the screen, and its error
 * callback re-enables the button and shows a toast.
 */
package com.selnenor.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenor.app.data.Session
import kotlinx.coroutines.launch

@Composable
fun FeedbackScreen(onBack: () -> Unit) {
    // The palette is read once here and passed into FeedbackFields, so the card and its fields
    // share the same colors.
    val colors = dfc
    val scope = rememberCoroutineScope()
    // These values are kept with remember, so they survive recomposition but not a configuration
    // change.
    var content by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    // This flag blocks repeat taps: it is set before the launch and cleared only on error, because
    // a successful send leaves the screen.
    var submitting by remember { mutableStateOf(false) }
    // A null toast means no message is shown; DFToastHost's onDone sets it back to null.
    var toast by remember { mutableStateOf<String?>(null) }

    // The system back action and the "‹ 返回" link both call the same onBack.
    BackHandler(onBack = onBack)

    Box(
        Modifier
            .fillMaxSize()
            .background(colors.background)
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "‹ 返回",
                    color = colors.olive,
                    fontSize = 15.sp,
                    modifier = Modifier.clickable { onBack() },
                )
                // The weighted spacer takes the free width, which pushes the title to the right
                // end of the row.
                Spacer(Modifier.weight(1f))
                Text("意见反馈", color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }

            Card(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = colors.card),
                border = BorderStroke(1.dp, colors.border),
            ) {
                FeedbackFields(
                    colors = colors,
                    content = content,
                    onContentChange = { content = it },
                    contact = contact,
                    onContactChange = { contact = it },
                )
            }

            Spacer(Modifier.height(18.dp))
            // This value only picks the button color. For example, content of "   " is blank, so
            // the button shows olive at 0.45 alpha; the click handler repeats the check itself.
            val canSubmit = !submitting && content.isNotBlank()
            Text(
                text = if (submitting) "提交中…" else "提交",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .padding(horizontal = 14.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(11.dp))
                    .background(
                        if (canSubmit) colors.olive else colors.olive.copy(alpha = 0.45f),
                    )
                    .clickable {
                        // State is read at click time; an invalid tap does nothing
                        if (!submitting && content.isNotBlank()) {
                            // The token is copied into a local variable, so the coroutine sends
                            // the value that was checked for null.
                            val token = Session.token
                            if (token == null) {
                                toast = "请先登录"
                            } else {
                                // The flag is set before launching, so a second tap that arrives
                                // before the coroutine starts already sees it and does nothing.
                                submitting = true
                                scope.launch {
                                    // On error, an empty message is replaced with "提交失败" and the
                                    // button is enabled again.
                                    sendFeedback(
                                        token = token,
                                        content = content,
                                        contact = contact,
                                        onDone = {
                                            toast = "已提交，感谢反馈"
                                            onBack()
                                        },
                                        onError = { msg ->
                                            submitting = false
                                            toast = msg.ifEmpty { "提交失败" }
                                        },
                                    )
                                }
                            }
                        }
                    }
                    .padding(vertical = 14.dp),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(30.dp))
        }

        // The toast is drawn after the Column inside the Box, so it appears on top of the form.
        toast?.let { msg ->
            DFToastHost(message = msg, onDone = { toast = null })
        }
    }
}

/** 反馈内容与联系方式两个输入框。 */
@Composable
internal fun FeedbackFields(colors: DFColors, content: String, onContentChange: (String) -> Unit, contact: String, onContactChange: (String) -> Unit) {
    Column(Modifier.padding(14.dp)) {
        // The content field has no singleLine, so it accepts several lines, and it is at least
        // 140dp tall.
        OutlinedTextField(content, onContentChange, Modifier.fillMaxWidth().heightIn(min = 140.dp),
            label = { Text("反馈内容") }, placeholder = { Text("遇到的问题或建议", color = colors.textSecondary) })
        Spacer(Modifier.height(10.dp))
        // The contact field is limited to a single line.
        OutlinedTextField(contact, onContactChange, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("联系方式（选填）") })
    }
}
