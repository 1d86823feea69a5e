/*
 * Bundles many small one-argument callbacks into one Function1 type, where the integer kind fixed
 * at construction picks which callback each call runs. invoke casts its argument to the type that
 * kind expects and dispatches to one method. Kinds 9 to 14 all go to computeSelection, which
 * switches on kind a second time to build a delete command measured from the selection end. The
 * other kinds restore saved state from lists or maps, set up a cursor blink animation, convert
 * between packed offsets and vectors, move the cursor, or do nothing.
 */
package app.text.actions

import androidx.compose.material3.h3_2
import animation.KeyframesConfig
import animation.Vector2
import direction.Orientation
import drawing.DrawingScope
import editing.DeleteSurroundingCommand
import editing.EditTarget
import elements.Element
import elements.SkippedElement
import geometry.PackedOffset
import layout.PlacementScope
import modes.Mode
import modes.Modes
import ranges.TextRanges
import saveable.StateRegistry
import scrolling.ScrollerPosition
import selection.PreparedSelection
import selection.SelectionDefaults
import semantics.SemanticsConfig
import semantics.SemanticsProps
import semantics.SemanticsReceiver
import util.CharBoundaries
import util.OffsetPacking

/**
 * Because kind never changes, each instance always gives the same behavior, so one shared instance
 * per kind can be reused.
 */
class TextActionFunction(
  val kind: Int,
) : Function1<Any, Any?> {

  /**
   * Kinds 6, 20, 21 and 22 have no named instance here and need an instance built with that
   * number.
   */
  companion object {
    @JvmField val EmptyPlacement = TextActionFunction(0)
    @JvmField val RestorePagerState = TextActionFunction(1)
    @JvmField val MarkSemantics = TextActionFunction(2)
    @JvmField val BlankPlacement = TextActionFunction(3)
    @JvmField val NoPlacement = TextActionFunction(4)
    @JvmField val BlinkKeyframes = TextActionFunction(5)
    @JvmField val MoveLeft = TextActionFunction(7)
    @JvmField val MoveRight = TextActionFunction(8)
    @JvmField val DeletePreviousChar = TextActionFunction(9)
    @JvmField val DeleteNextChar = TextActionFunction(10)
    @JvmField val DeleteToPreviousWord = TextActionFunction(11)
    @JvmField val DeleteToNextWord = TextActionFunction(12)
    @JvmField val DeleteToLineStart = TextActionFunction(13)
    @JvmField val DeleteToLineEnd = TextActionFunction(14)
    @JvmField val RestoreScrollerPosition = TextActionFunction(15)
    @JvmField val NoOpEdit = TextActionFunction(16)
    @JvmField val OffsetToVector = TextActionFunction(17)
    @JvmField val VectorToOffset = TextActionFunction(18)
    @JvmField val IgnoreEdit = TextActionFunction(19)
    @JvmField val ToStringFunction = TextActionFunction(23)
    @JvmField val RestoreStateRegistry = TextActionFunction(24)
    @JvmField val Identity = TextActionFunction(25)
    @JvmField val EmptyDraw = TextActionFunction(26)
    @JvmField val NoDraw = TextActionFunction(27)
    @JvmField val IsNotSkipped = TextActionFunction(28)
  }

  /**
   * A mismatched argument type throws ClassCastException. Any kind not listed, such as 20, falls
   * to the else branch, which still casts the argument to Mode before returning
   * Modes.fallbackMode.
   */
  override operator fun invoke(p1: Any): Any? {
    return when (kind) {
      0 -> emptyPlacement((p1 as PlacementScope))
      1 -> restorePagerState((p1 as List<*>))
      2 -> markSemantics((p1 as SemanticsReceiver))
      3 -> blankPlacement((p1 as PlacementScope))
      4 -> noPlacement((p1 as PlacementScope))
      5 -> configureBlink((p1 as KeyframesConfig))
      6 -> skipEdit((p1 as EditTarget))
      7 -> moveLeft((p1 as PreparedSelection))
      8 -> moveRight((p1 as PreparedSelection))
      9 -> computeSelection((p1 as PreparedSelection))
      10 -> computeSelection((p1 as PreparedSelection))
      11 -> computeSelection((p1 as PreparedSelection))
      12 -> computeSelection((p1 as PreparedSelection))
      13 -> computeSelection((p1 as PreparedSelection))
      14 -> computeSelection((p1 as PreparedSelection))
      15 -> restoreScrollerPosition((p1 as List<*>))
      16 -> noOpEdit((p1 as EditTarget))
      17 -> offsetToVector((p1 as PackedOffset).packedValue)
      18 -> vectorToOffset((p1 as Vector2))
      19 -> ignoreEdit((p1 as EditTarget))
      21 -> acceptAll((p1 as h3_2))
      22 -> alwaysTrue()
      23 -> asString(p1)
      24 -> restoreStateRegistry((p1 as Map<*, *>))
      25 -> passThrough(p1)
      26 -> emptyDraw((p1 as DrawingScope))
      27 -> noDraw((p1 as DrawingScope))
      28 -> isNotSkipped(p1)
      else -> fallbackMode((p1 as Mode))
    }
  }

  fun emptyPlacement(p1: PlacementScope) {
  }

  /**
   * Destructuring takes element 0 as the Int page and element 1 as the Float offset, so a shorter
   * list throws. The whole list is also passed on, unchanged, to a CapturingFunction of kind 5.
   */
  fun restorePagerState(p1: List<*>): PagerState {
    val companion = PagerState.Companion
    val (currentPage, pageOffset) = p1
    return PagerState(
      currentPage as Int,
      pageOffset as Float,
      CapturingFunction(5, p1),
    )
  }

  /**
   * The receiver must be a SemanticsConfig or the cast throws. The value stored is Unit, so only
   * the presence of the key carries information.
   */
  fun markSemantics(p1: SemanticsReceiver) {
    (p1 as SemanticsConfig).set(
      SemanticsProps.flagKey,
      Unit,
    )
  }

  fun blankPlacement(p1: PlacementScope) {
  }

  fun noPlacement(p1: PlacementScope) {
  }

  /**
   * The one-second cycle holds 1.0 from 0 to 499 ms and 0.0 from 500 to 999 ms. The
   * one-millisecond step between 499 and 500 makes a hard on/off blink rather than a fade.
   */
  fun configureBlink(p1: KeyframesConfig) {
    p1.durationMillis = 1000
    p1.addKeyframe(0, 1.0f)
    p1.addKeyframe(499, 1.0f)
    p1.addKeyframe(500, 0.0f)
    p1.addKeyframe(999, 0.0f)
  }

  fun skipEdit(p1: EditTarget) {
  }

  /**
   * Moves the cursor one character visually left. In left-to-right text that is the preceding
   * break, and in right-to-left text it is the following break. The cached value is cleared first,
   * even when the text is empty.
   */
  fun moveLeft(p1: PreparedSelection) {
    val selectionState = p1.state
    selectionState.cachedValue = null
    if (p1.content.text.isEmpty()) {
    } else if (p1.isLtr()) {
      selectionState.cachedValue = null
      if (!p1.content.text.isEmpty()) {
        // If the break found is 3, the selection becomes 3..3, so a ranged selection collapses to
        // a cursor instead of shrinking. A result of -1 leaves the selection as it was.
        val offsetBefore = CharBoundaries.precedingBreak(p1.content.text, TextRanges.end(p1.selection))
        if (offsetBefore != -1) {
          p1.setSelection(offsetBefore, offsetBefore)
        }
      }
    } else {
      selectionState.cachedValue = null
      if (!p1.content.text.isEmpty()) {
        val offsetAfter = CharBoundaries.followingBreak(p1.content.text, TextRanges.end(p1.selection))
        if (offsetAfter != -1) {
          p1.setSelection(offsetAfter, offsetAfter)
        }
      }
    }
  }

  /**
   * Mirrors moveLeft with the two directions swapped, again measuring from the selection end and
   * collapsing to a cursor.
   */
  fun moveRight(p1: PreparedSelection) {
    val selectionState = p1.state
    selectionState.cachedValue = null
    if (p1.content.text.isEmpty()) {
    } else if (p1.isLtr()) {
      selectionState.cachedValue = null
      if (!p1.content.text.isEmpty()) {
        val offsetAfter = CharBoundaries.followingBreak(p1.content.text, TextRanges.end(p1.selection))
        if (offsetAfter != -1) {
          p1.setSelection(offsetAfter, offsetAfter)
        }
      }
    } else {
      selectionState.cachedValue = null
      if (!p1.content.text.isEmpty()) {
        val offsetBefore = CharBoundaries.precedingBreak(p1.content.text, TextRanges.end(p1.selection))
        if (offsetBefore != -1) {
          p1.setSelection(offsetBefore, offsetBefore)
        }
      }
    }
  }

  fun noOpEdit(p1: EditTarget) {
  }

  /**
   * The list order is the Float offset first, then a Boolean where true means vertical.
   */
  fun restoreScrollerPosition(p1: List<*>): ScrollerPosition {
    val (offset, isVertical) = p1
    val companion = ScrollerPosition.Companion
    val orientation = if (isVertical as Boolean) {
      Orientation.Vertical
    } else {
      Orientation.Horizontal
    }
    return ScrollerPosition(
      orientation,
      offset as Float,
    )
  }

  fun ignoreEdit(p1: EditTarget) {
  }

  /**
   * An unspecified packed value maps to the shared unspecified vector instead of being split into
   * x and y.
   */
  fun offsetToVector(packedValue: Long): Vector2 {
    return if (OffsetPacking.isSpecified(packedValue)) {
      Vector2(
        PackedOffset.xOf(packedValue),
        PackedOffset.yOf(packedValue),
      )
    } else {
      SelectionDefaults.unspecifiedVector
    }
  }

  /**
   * Converts in the opposite direction to offsetToVector: it packs x and y into one Long, then
   * boxes it.
   */
  fun vectorToOffset(p1: Vector2): PackedOffset = PackedOffset.box(OffsetPacking.pack(p1.x, p1.y))

  fun acceptAll(p1: h3_2): Boolean {
    return true
  }

  fun alwaysTrue(): Boolean = true

  fun asString(p1: Any): String = p1.toString()

  fun restoreStateRegistry(p1: Map<*, *>): StateRegistry = StateRegistry(p1)

  fun passThrough(p1: Any): Any = p1

  fun emptyDraw(p1: DrawingScope) {
  }

  fun noDraw(p1: DrawingScope) {
  }

  /**
   * A non-Element argument throws at the cast instead of returning true.
   */
  fun isNotSkipped(p1: Any): Boolean = (p1 as Element) !is SkippedElement

  fun fallbackMode(p1: Mode) = Modes.fallbackMode

  /**
   * Builds counts of characters to delete before and after the selection end. For example, with
   * the end at 5 and a preceding break at 4, kind 9 gives (1, 0). A null result means there is no
   * boundary and nothing to delete.
   */
  fun computeSelection(state: PreparedSelection): DeleteSurroundingCommand? = when (kind) {
    9 -> {
      // -1 means no break precedes, so no command is made.
      val offsetBefore = CharBoundaries.precedingBreak(state.content.text, TextRanges.end(state.selection))
      if (offsetBefore != -1) {
        DeleteSurroundingCommand(
          TextRanges.end(state.selection) - offsetBefore,
          0,
        )
      } else {
        null
      }
    }

    10 -> {
      // With the end at 5 and the following break at 7, this gives (0, 2).
      val offsetAfter = CharBoundaries.followingBreak(state.content.text, TextRanges.end(state.selection))
      if (offsetAfter != -1) {
        DeleteSurroundingCommand(
          0,
          offsetAfter - TextRanges.end(state.selection),
        )
      } else {
        null
      }
    }

    11 -> {
      // A null word offset gives a null command, so a delete at the start of the text does
      // nothing.
      state.previousWordOffset()?.let {
        DeleteSurroundingCommand(
          TextRanges.end(state.selection) - it,
          0,
        )
      }
    }

    12 -> {
      state.nextWordOffset()?.let {
        DeleteSurroundingCommand(
          0,
          it - TextRanges.end(state.selection),
        )
      }
    }

    // The line start lies before the end, so the distance is the count to delete backwards.
    13 -> {
      state.lineStartOffset()?.let {
        DeleteSurroundingCommand(
          TextRanges.end(state.selection) - it,
          0,
        )
      }
    }

    else -> {
      // Covers kind 14, deleting forwards up to the line end, and any other kind that reaches this
      // method.
      state.lineEndOffset()?.let {
        DeleteSurroundingCommand(
          0,
          it - TextRanges.end(state.selection),
        )
      }
    }
  }
}
