/*
 * Shows a self-advancing horizontal pager of promo slides, with page dots drawn over its bottom
 * edge. AlbumConsoleBanner owns the pager state and a timed loop that moves to the next page.
 * PromoCard draws one slide and picks one of two looks from the slide's mint flag. Each card
 * paints an animated Canvas background, then centred badge, title and subtitle text, then a CTA
 * pill in the bottom-end corner. A tap anywhere on a card passes that slide to onPromoClick.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * 相册推广横幅 —— 自动轮播,[onPromoClick] 点击/CTA 回调。
 */
/** 横幅宽 : 高 */
const val BANNER_ASPECT_RATIO = 16f / 9f
/**
 * Pause before each automatic page change. It is counted from the end of the previous scroll, so
 * the real period is this delay plus the scroll animation.
 */
private const val PROMO_INTERVAL_MS = 6000L
/**
 * Radius used to clip the pager box, so both cards and the dot row share the same rounded outline.
 */
private val BANNER_CORNER = 14.dp

/** 两张推广卡:顺序决定轮播顺序。 */
val PROMO_SLIDES = listOf(
    PromoSlide(
        key = "retouch",
        mint = true,
        badge = "示例图库 · 平台自有团队",
        title = "人工修图服务",
        sub = "实时人工快修 · 专业品质 · 高效交付",
        cta = "了解服务",
        url = "https://promo.example/retouch-service"
    ),
    PromoSlide(
        key = "invite",
        mint = false,
        badge = "示例图库 · 会员回馈计划",
        title = "邀请有礼",
        sub = "邀好友开通专业会员，双方各得 38 元专业月卡 · 限量 200 组",
        cta = "去邀请",
        url = "https://promo.example/invite"
    )
)

/**
 * Sizes the banner from the available width, runs the auto-advance loop, and overlays one dot per
 * slide on the pager.
 */
@Composable
fun AlbumConsoleBanner(
    modifier: Modifier = Modifier,
    onPromoClick: (PromoSlide) -> Unit = {}
) {
    // BoxWithConstraints exposes maxWidth. Because the padding is applied outside it, maxWidth
    // already excludes the 24dp of horizontal padding.
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        // Height follows width at 16:9. For example, a 360dp parent leaves maxWidth at 336dp,
        // giving a height of 189dp.
        val bannerHeight = maxWidth / BANNER_ASPECT_RATIO
        // The page count is read from the slide list, so adding a slide to PROMO_SLIDES adds both
        // a page and a dot.
        val promoState = rememberPagerState(pageCount = { PROMO_SLIDES.size })
        // The effect is keyed on promoState, so the loop lasts as long as this pager state stays
        // in composition and is cancelled when the banner leaves.
        LaunchedEffect(promoState) {
            while (true) {
                delay(PROMO_INTERVAL_MS)
                // The modulo wraps the last page back to the first: with two slides, page 1 gives
                // (1 + 1) % 2 = 0. currentPage is read after the delay, so a page the user swiped
                // to becomes the base for the next step.
                val next = (promoState.currentPage + 1) % PROMO_SLIDES.size
                // When a user drag preempts the scroll animation, animateScrollToPage throws
                // CancellationException while this coroutine is still active. ensureActive
                // rethrows only if the effect itself was cancelled, so an interrupted scroll just
                // lets the loop continue.
                try {
                    promoState.animateScrollToPage(next)
                } catch (e: CancellationException) {
                    ensureActive()
                }
            }
        }
        // The dark background shows wherever a card leaves pixels unpainted.
        Box(
            Modifier
                .fillMaxWidth()
                .height(bannerHeight)
                .clip(RoundedCornerShape(BANNER_CORNER))
                .background(Color(0xFF0E2E2A))
        ) {
            // Each page builds its own PromoCard, and the click lambda captures that page's slide.
            HorizontalPager(state = promoState, modifier = Modifier.fillMaxSize()) { page ->
                val slide = PROMO_SLIDES[page]
                PromoCard(slide = slide, onClick = { onPromoClick(slide) })
            }
            // 轮播点指示
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                repeat(PROMO_SLIDES.size) { i ->
                    val active = i == promoState.currentPage
                    Box(
                        Modifier
                            .size(if (active) 6.dp else 5.dp)
                            .clip(CircleShape)
                            .background(if (active) Color.White else Color.White.copy(alpha = 0.42f))
                    )
                }
            }
        }
    }
}

/**
 * Draws one slide. The mint flag selects the background art, the colours of every text element and
 * the pill styling, and the whole card acts as a single tap target.
 */
@Composable
private fun PromoCard(slide: PromoSlide, onClick: () -> Unit) {
    // A single infinite transition drives both values. shine restarts from 0 to 1 linearly every 7
    // s. pulse runs 0 to 1 and back, taking 9 s each way.
    val artAnim = rememberInfiniteTransition(label = "promoArt")
    val shine by artAnim.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(7000, easing = LinearEasing), RepeatMode.Restart),
        label = "promoSheen"
    )
    val pulse by artAnim.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(9000, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "promoDrift"
    )
    val mint = slide.mint
    // The source is remembered, so it persists across recompositions. With indication set to null,
    // a tap shows no ripple.
    val source = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .clickable(interactionSource = source, indication = null, onClick = onClick)
    ) {
        Canvas(Modifier.matchParentSize()) {
            val w = size.width
            val h = size.height
            if (mint) {
                // 薄荷卡底 #123430 → #0E2E2A 纵向渐变
                drawRect(brush = Brush.verticalGradient(listOf(Color(0xFF123430), Color(0xFF0E2E2A))))
                // pulse moves this glow from (0.10w, 0.02h) to (0.13w, 0.07h). The second glow
                // moves by the same fractions in the opposite direction, so the two drift toward
                // each other and back. In each glow the gradient radius equals the circle radius,
                // so it fades out exactly at the circle's edge.
                val g1c = Offset(w * (0.1f + pulse * 0.03f), h * (0.02f + pulse * 0.05f))
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Color(0x4D7ED6C7), Color.Transparent), center = g1c, radius = w * 0.34f
                    ), radius = w * 0.34f, center = g1c
                )
                val g2c = Offset(w * (0.86f - pulse * 0.03f), h * (0.92f - pulse * 0.05f))
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Color(0x33B8EDE4), Color.Transparent), center = g2c, radius = w * 0.26f
                    ), radius = w * 0.26f, center = g2c
                )
            } else {
                // 深色卡:#35101C → #2B0A12 → #240810 斜向渐变
                drawRect(
                    brush = Brush.linearGradient(
                        listOf(Color(0xFF35101C), Color(0xFF2B0A12), Color(0xFF240810)),
                        start = Offset(0f, 0f), end = Offset(w * 0.45f, h)
                    )
                )
                // 星点
                val r = 0.9f.dp.toPx()
                // The six star positions are fractions of width and height, so they keep their
                // relative layout at any card size. The 0.9dp radius is converted to pixels first.
                listOf(
                    0.12f to 0.3f, 0.28f to 0.72f, 0.44f to 0.22f,
                    0.63f to 0.78f, 0.8f to 0.46f, 0.91f to 0.74f
                ).forEach { (x, y) ->
                    drawCircle(Color(0x8CFFE9B8), radius = r, center = Offset(w * x, h * y))
                }
                // 右上角光晕
                val g3c = Offset(w * 1.02f, -h * 0.08f)
                // The centre lies beyond the right and top edges, so only the lower-left part of
                // this glow lands on the card.
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Color(0x24F0C674), Color.Transparent), center = g3c, radius = w * 0.34f
                    ), radius = w * 0.34f, center = g3c
                )
                // 流光带(倾斜高光扫过)
                val shearC = center
                val save = drawContext.size
                // The rotation is applied to the canvas between save and restore. The finally
                // block ensures that later drawing, including the text layers, is never left
                // rotated, even if drawing throws.
                drawContext.canvas.save()
                try {
                    // Rotating 8 degrees about the card centre tilts the highlight band.
                    drawContext.transform.rotate(8f, shearC)
                    val bandW = w * 0.6f
                    // startX travels from -bandW to 2w - bandW. For w = 300px, bandW = 180, so the
                    // band spans -180..0 at shine 0 (just off the left edge) and 420..600 at shine
                    // 1 (off the right edge). Each sweep therefore starts and ends out of view.
                    val startX = -bandW + (w * 2f) * shine
                    // The rect runs from -h to 2h, so the tilted band still covers the full card
                    // height after rotation.
                    drawRect(
                        brush = Brush.horizontalGradient(
                            listOf(Color.Transparent, Color(0x24FFE9B8), Color.Transparent),
                            startX = startX, endX = startX + bandW
                        ),
                        topLeft = Offset(startX, -h),
                        size = Size(bandW, h * 3f)
                    )
                } finally {
                    drawContext.canvas.restore()
                    drawContext.size = save
                }
            }
        }
        // 文案(居中)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 14.dp, end = 14.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // RoundedCornerShape(50) means 50 percent, which gives capsule ends whatever the badge
            // text length.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (mint) Color(0x1F7ED6C7) else Color(0x1AF0C674))
                    .border(1.dp, if (mint) Color(0x597ED6C7) else Color(0x66F0C674), RoundedCornerShape(50))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier
                        .size(5.dp)
                        .clip(CircleShape)
                        .background(if (mint) Color(0xFF7ED6C7) else Color(0xFFF0C674))
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = slide.badge,
                    color = if (mint) Color(0xFFB8EDE4) else Color(0xFFF3DDAB),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.6.sp
                )
            }
            Spacer(Modifier.height(7.dp))
            // The gradient brush colours the glyphs themselves, and the dark card gets wider
            // letter spacing.
            Text(
                text = slide.title,
                style = TextStyle(
                    brush = if (mint) {
                        androidx.compose.ui.graphics.Brush.linearGradient(
                            listOf(Color(0xFFF4FFFC), Color(0xFFB8EDE4), Color(0xFF7ED6C7))
                        )
                    } else {
                        androidx.compose.ui.graphics.Brush.verticalGradient(
                            listOf(Color(0xFFFFE9B8), Color(0xFFF0C674), Color(0xFFD9A94C))
                        )
                    },
                    fontSize = 25.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = if (mint) 1.sp else 3.sp
                ),
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(5.dp))
            // The subtitle is capped at two lines, at most about 32sp of text at a 16sp line
            // height. Longer copy is cut off.
            Text(
                text = slide.sub,
                color = if (mint) Color(0xD1E8F8F4) else Color(0xFFECD9B8),
                fontSize = 11.sp,
                letterSpacing = 0.4.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
                maxLines = 2
            )
        }
        // CTA 药丸(推广卡全卡可点,药丸装饰性显示)
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 14.dp, bottom = 13.dp)
                .clip(RoundedCornerShape(50))
                .then(
                    if (mint) Modifier
                        .background(Color(0x247ED6C7))
                        .border(1.dp, Color(0x737ED6C7), RoundedCornerShape(50))
                    else Modifier.background(
                        androidx.compose.ui.graphics.Brush.horizontalGradient(
                            listOf(Color(0xFFFFE9B8), Color(0xFFF0C674), Color(0xFFD9A94C))
                        )
                    )
                )
                .padding(horizontal = 13.dp, vertical = 6.dp)
        ) {
            // The arrow is appended to the slide's cta text in both looks.
            Text(
                text = "${slide.cta} ›",
                color = if (mint) Color(0xFFDFF7F1) else Color(0xFF2B0A12),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
