/*
 * Hosts the app's single activity and its Compose root. onCreate runs three init calls and then
 * sets AppRoot as content. AppRoot keeps the chosen tab, the visited set, the splash flag and any
 * pending update in remembered state. It draws in layers: the current tab's root screen, then the
 * bottom bar, then overlay screens driven by AppNav, then the update dialog, and the splash on
 * top. The update check runs only after the splash ends, and a forced update leaves its dialog
 * with no way to close it.
 */
package com.selnenor.app

import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.selnenor.app.data.Api
import com.selnenor.app.ui.AppNav
import com.selnenor.app.ui.BudgetPlannerScreen
import com.selnenor.app.ui.DFColors
import com.selnenor.app.ui.DMChatScreen
import com.selnenor.app.ui.DMInboxScreen
import com.selnenor.app.ui.FavoritesScreen
import com.selnenor.app.ui.ForumScreen
import com.selnenor.app.ui.LoginScreen
import com.selnenor.app.ui.NewsScreen
import com.selnenor.app.ui.PlanScreen
import com.selnenor.app.ui.PostDetailScreen
import com.selnenor.app.ui.ProfileScreen
import com.selnenor.app.ui.WeaponScreen
import com.selnenor.app.ui.dfc
import com.selnenor.app.ui.initTheme
import com.selnenor.app.data.Favorites
import com.selnenor.app.data.Session
import kotlinx.coroutines.delay

/** 启动入口：恢复登录态、收藏与主题，然后铺 AppRoot。 */
class MainActivity : ComponentActivity() {
    /**
     * Session, Favorites and the theme are set up before setContent, so they are done by the time
     * AppRoot first composes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Session.init(this)
        Favorites.init(this)
        initTheme(this)
        setContent { AppRoot() }
    }
}

// 底部 Tab：武器/资讯/卡战备/论坛/我的，默认落地卡战备。
private val TAB_ICONS  = listOf(R.drawable.ic_tab_weapon, R.drawable.ic_tab_news,
                                R.drawable.ic_tab_plan, R.drawable.ic_tab_forum, R.drawable.ic_tab_me)
/**
 * Labels share their index with TAB_ICONS and with the when in AppRoot: 0 weapon, 1 news, 2 plan,
 * 3 forum, 4 profile.
 */
private val TAB_LABELS = listOf("武器", "资讯", "卡战备", "论坛", "我的")
/**
 * Index 2 must match the third entry of TAB_ICONS and TAB_LABELS.
 */
private const val TAB_PLAN = 2   // 默认标签
/**
 * Index of the news tab; picking any other tab in the bar clears AppNav.mapImmersive.
 */
private const val TAB_INFO = 1

/**
 * HTML 开屏 SplashScreenHtml 先铺满(~5.4s 自播)；播完后探测更新。
 *  - visited：访问过哪些 tab 的根页，只有当前 tab 已访问过时才组合
 *  - inDetail：进了二级页就隐去底栏（地图沉浸另算，见 AppNav.mapImmersive）
 */
@Composable
fun AppRoot() {
    var tab by remember { mutableStateOf(TAB_PLAN) }
    // Starts with the default tab, so PlanScreen is already composed under the splash. Every path
    // that changes tab also adds that tab here.
    var visited by remember { mutableStateOf(setOf(TAB_PLAN)) }
    var splashOn by remember { mutableStateOf(true) }
    // Stays null unless checkUpdate returns an update, and null means no dialog is shown.
    var update by remember { mutableStateOf<Api.AppUpdate?>(null) }

    // 5.4s 后放行到 app（开屏 HTML 自播、自己过渡）
    LaunchedEffect(Unit) { delay(5400); splashOn = false }
    // 开屏结束后探测更新
    LaunchedEffect(splashOn) {
        // The effect restarts each time splashOn changes. Its first run, while splashOn is still
        // true, does nothing. Nothing sets splashOn back to true, so the check runs once even if
        // both the timer and the page callback fire.
        if (!splashOn) {
            update = Api.checkUpdate()
        }
    }
    val ctx = androidx.compose.ui.platform.LocalContext.current

    // 返回分层：沉浸地图、登录、收藏、预算、帖子、私信会话、私信列表各自拦截返回键，最后回到默认 tab
    BackHandler(AppNav.mapImmersive) { AppNav.mapImmersive = false }
    // This guard and every later one require mapImmersive to be false, and all but the first of
    // these also require showLogin to be false. So the immersive map takes Back first and the
    // login screen second, before any other overlay.
    BackHandler(!AppNav.mapImmersive && AppNav.showLogin) { AppNav.closeLogin() }
    BackHandler(!AppNav.mapImmersive && !AppNav.showLogin && AppNav.showFavorites) { AppNav.showFavorites = false }
    BackHandler(!AppNav.mapImmersive && !AppNav.showLogin && AppNav.showBudgetPlanner) { AppNav.showBudgetPlanner = false }
    BackHandler(!AppNav.mapImmersive && !AppNav.showLogin && AppNav.openPostId != null) { AppNav.closePost() }
    BackHandler(!AppNav.mapImmersive && !AppNav.showLogin && AppNav.dmUserId != null) { AppNav.closeDM() }
    BackHandler(!AppNav.mapImmersive && !AppNav.showLogin && AppNav.showInbox) { AppNav.showInbox = false }
    // This is the fallback when no overlay or detail page is open: Back on any tab except plan
    // jumps to plan. On the plan tab the handler is disabled, and Back falls through to the
    // activity's default behaviour.
    BackHandler(!AppNav.mapImmersive && !AppNav.showLogin && !AppNav.inDetail && tab != TAB_PLAN) {
        tab = TAB_PLAN; visited = visited + TAB_PLAN
    }

    Box(Modifier.fillMaxSize().background(dfc.background)) {
        // 底层：当前 Tab 根页
        Box(Modifier.fillMaxSize()) {
            // Only the current tab's root is in composition, so switching tabs drops the previous
            // root screen.
            if (tab in visited) {
                when (tab) {
                    0 -> WeaponScreen()
                    TAB_INFO -> NewsScreen()
                    TAB_PLAN -> PlanScreen()
                    3 -> ForumScreen()
                    else -> ProfileScreen()
                }
            }
        }

        // 二级页、登录、沉浸地图期间不画底栏
        if (!AppNav.inDetail && !AppNav.showLogin && !AppNav.mapImmersive) {
            // For example, tapping tab 3 while on news with the map immersive sets tab to 3, adds
            // 3 to visited and clears mapImmersive. The bar itself is not drawn while a detail
            // page, the login screen or the immersive map is up.
            DFTabBar(tab, onSelect = { tab = it; visited = visited + it; if (it != TAB_INFO) AppNav.mapImmersive = false }, colors = dfc, modifier = Modifier.align(Alignment.BottomCenter))
        }

        // 覆盖层（顶于底栏）：收藏 > 预算 > 帖子 > 私信(列表>会话) > 登录
        if (AppNav.showFavorites) FavoritesScreen(dfc, onBack = { AppNav.showFavorites = false })
        if (AppNav.showBudgetPlanner) BudgetPlannerScreen(dfc, onBack = { AppNav.showBudgetPlanner = false })
        AppNav.openPostId?.let { PostDetailScreen(it, onBack = { AppNav.closePost() }, onNeedLogin = { AppNav.showLogin = true }) }
        if (AppNav.showInbox) DMInboxScreen(dfc, onBack = { AppNav.showInbox = false }, onOpen = { AppNav.openDM(it) })
        AppNav.dmUserId?.let { DMChatScreen(dfc, it, onBack = { AppNav.closeDM() }, onNeedLogin = { AppNav.showLogin = true }) }
        if (AppNav.showLogin) LoginScreen(dfc, false, onDone = { AppNav.closeLogin() })

        // 顶层：更新提醒（盖住一切）
        update?.let { u ->
            AlertDialog(
                onDismissRequest = { if (!u.force) update = null },   // 强制更新不可关
                confirmButton = {
                    TextButton(onClick = {
                        try { ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(u.url))) } catch (_: Throwable) { android.widget.Toast.makeText(ctx, "无法打开链接：${u.url}", android.widget.Toast.LENGTH_LONG).show() }
                        if (!u.force) update = null                   // 非强制更新时去更新后收起
                    }) { Text("去官网更新", color = dfc.olive, fontWeight = FontWeight.SemiBold) }
                },
                // 强制更新不给"稍后"
                dismissButton = if (u.force) null else {{ TextButton(onClick = { update = null }) { Text("稍后", color = dfc.textSecondary) } }},
                title = { Text("发现新版本 ${u.name}", color = dfc.textPrimary) },
                text = {
                    Column {
                        // BuildConfig.VERSION_NAME is the installed version, shown next to the
                        // name carried by the update.
                        Text("你现在装的是 ${BuildConfig.VERSION_NAME}，最新版是 ${u.name}。", color = dfc.textSecondary, fontSize = 13.sp)
                        // The notes and their 8 dp spacer appear only when the notes contain
                        // non-whitespace text.
                        if (u.notes.isNotBlank()) { Spacer(Modifier.height(8.dp)); Text(u.notes, color = dfc.textSecondary, fontSize = 13.sp) }
                        Spacer(Modifier.height(10.dp))
                        Text("点「去官网更新」下载安装包，直接覆盖安装，账号和数据都不会丢。", color = dfc.textSecondary, fontSize = 12.sp)
                    }
                },
                containerColor = dfc.card,
            )
        }

        // 最顶：启动开屏
        if (splashOn) {
            // This is the same colour as the WebView background, so the area stays that dark
            // colour until the page paints.
            Box(Modifier.fillMaxSize().background(Color(0xFF070A09))) {
                // Either this callback or the 5400 ms timer in AppRoot hides the splash, whichever
                // comes first.
                SplashScreenHtml(onDone = { splashOn = false })
            }
        }
    }
}

/** 开屏 = 本地 HTML 动画，页面通过 AndroidSplash 桥回调 onDone。 */
@Composable
fun SplashScreenHtml(onDone: () -> Unit) {
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                // This matches the Compose colour 0xFF070A09 drawn behind this view.
                setBackgroundColor(android.graphics.Color.parseColor("#070A09"))
                settings.javaScriptEnabled = true
                settings.allowFileAccess = true
                settings.mediaPlaybackRequiresUserGesture = false   // 开屏媒体自动播放（免点击）
                isVerticalScrollBarEnabled = false; isHorizontalScrollBarEnabled = false
                overScrollMode = android.view.View.OVER_SCROLL_NEVER
                isClickable = true; isFocusable = true
                // done() is called from JavaScript on the WebView's bridge thread; the bridge posts
                // onDone back to the main thread.
                addJavascriptInterface(SplashDoneBridge(onDone), "AndroidSplash")
                // The page must call done() on the AndroidSplash object. If it never does, only
                // the 5.4 s timer removes the splash.
                loadUrl("file:///android_asset/splash/index.html")
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}

/** 底栏：HillBarShape 山丘形背景，中间项（卡战备）为凸起的圆形按钮，其余项按选中状态着色。 */
@Composable
private fun DFTabBar(selected: Int, onSelect: (Int) -> Unit, colors: DFColors, modifier: Modifier = Modifier) {
    // Density turns the dp geometry into pixels, which is the unit these values are passed to
    // HillBarShape in.
    val density = androidx.compose.ui.platform.LocalDensity.current
    // HillBarShape 的几何参数
    val bumpHalf = with(density) { 92.dp.toPx() }
    val peak = with(density) { 30.dp.toPx() }
    val corner = with(density) { 20.dp.toPx() }
    // The card colour is painted in the HillBarShape outline instead of a plain rectangle, inside
    // a 96 dp tall bar.
    Box(modifier.fillMaxWidth().height(96.dp).background(colors.card, HillBarShape(bumpHalf, peak, corner))) {
        // The top padding equals the 30 dp peak value, so the items sit below that band. Each of
        // the five slots gets weight 1f, which is a fifth of the width.
        Row(Modifier.fillMaxSize().padding(top = 30.dp), verticalAlignment = Alignment.CenterVertically) {
            (0..4).forEach { i ->
                val sel = selected == i
                // The middle slot looks the same whether it is selected or not: a white icon in a
                // 46 dp olive circle and a semibold olive label.
                val isMid = i == TAB_PLAN
                // 中间项：橄榄底 + 白色图标；其余项：橄榄选中/灰未选
                val tint = if (sel) colors.olive else colors.textSecondary
                // The whole slot, at full bar height, is the tap target, not just the icon.
                Box(Modifier.weight(1f).fillMaxHeight().clickable { onSelect(i) }, contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        if (isMid) {
                            Box(Modifier.size(46.dp).clip(CircleShape).background(colors.olive), contentAlignment = Alignment.Center) {
                                // Both lists are read by i from 0 to 4, so each needs at least
                                // five entries.
                                Icon(painter = painterResource(TAB_ICONS[i]), contentDescription = TAB_LABELS[i], modifier = Modifier.size(24.dp), tint = Color.White)
                            }
                            Spacer(Modifier.height(3.dp))
                        } else {
                            Icon(painter = painterResource(TAB_ICONS[i]), contentDescription = TAB_LABELS[i], modifier = Modifier.size(23.dp), tint = tint)
                            Spacer(Modifier.height(5.dp))
                        }
                        Text(
                            TAB_LABELS[i],
                            color = if (isMid) colors.olive else tint,
                            fontSize = 11.sp,
                            fontWeight = if (isMid) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}
