/*
 * Runs one pinch-and-drag gesture inside a pointer input block, writing zoom into scale and pan
 * into offset until every pointer is lifted; scale stays within 1 to 5, and offset is zero at 1x.
 */
package ch.inss.aimobile.ui.screen.image

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.positionChanged

/**
 * 多指手势处理挂起函数
 * 处理缩放和拖动逻辑
 */
internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.detectZoomAndPan(
    scale: androidx.compose.runtime.MutableFloatState,
    offset: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Offset>,
) {
    // requireUnconsumed = false lets the gesture start even when a child has already consumed the
    // press.
    awaitFirstDown(requireUnconsumed = false) // 等待第一指按下
    while (true) {
        // Moves are consumed only while zoomed, so at 1x drags still reach the parent.
        val event = awaitPointerEvent() // 等待指针事件（压 拖 抬 取消）
        val zoom = event.calculateZoom() // 本次双向缩放比例
        val pan = event.calculatePan() // 本次拖动偏移量
        // 更新缩放：限制在 1x–5x 之间
        val newScale = (scale.floatValue * zoom).coerceIn(1f, 5f) // 最高5倍缩放
        // 拖动：仅在放大后生效（scale > 1f）
        if (newScale > 1f) {
            // newScale > 1f 才允许拖动 pan，边界限制：不让图片拖出可视区域
            // 限制偏移范围（防止图片拖出屏幕）
            val maxX = ((newScale - 1f) * size.width) / 2f
            val maxY = ((newScale - 1f) * size.height) / 2f
            // Example: width 1000 at scale 3 gives maxX = (3 − 1) × 1000 / 2 = 1000, so x stays
            // within −1000..1000.
            offset.value = androidx.compose.ui.geometry.Offset(
                x = (offset.value.x + pan.x).coerceIn(-maxX, maxX),
                y = (offset.value.y + pan.y).coerceIn(-maxY, maxY),
            )
            // 消费事件：不再向父组件传递
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        } else {
            // 缩小回 1f 时自动复位
            offset.value = androidx.compose.ui.geometry.Offset.Zero
        }
        // The scale is stored after the offset has been clamped with newScale, and the next event
        // multiplies from this value.
        scale.floatValue = newScale // 保存缩放值
        // 手指全部抬起时结束循环
        if (event.changes.none { it.pressed }) break // 手指全部抬起了，结束手势循环
    }
}
