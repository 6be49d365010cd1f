/*
 * Static tables that describe the tool menus: which group sits at each position in the group bar,
 * which tools each group offers, which styles each tool offers, and which icon stands for a tool.
 * ToolType values mostly form three levels, group, tool and style, and getGroupTools and
 * getStyleVariants each take one level and return the level below it. They return (type, drawable)
 * pairs, which ToolPopupAdapter shows as rows. Where nothing lies below, the tables give a single
 * (null, -1) pair or -1 instead of an empty list, and the adapter sets no icon for ids that are
 * not positive.
 */
package com.quavaria.image.features.annoimage

import com.quavaria.image.R

object ToolResources {

  /**
   * Maps a group-bar position to its group, from 0 for TEXT to 6 for CROP. A negative or larger
   * index, say 9, falls back to TEXT instead of failing.
   */
  @JvmStatic
  fun toolTypeAt(i: Int): ToolType {
    return when (i) {
      0 -> ToolType.TEXT
      1 -> ToolType.DRAW
      2 -> ToolType.SHAPE
      3 -> ToolType.SHOWCASE
      4 -> ToolType.MAGNIFY
      5 -> ToolType.HIDE
      6 -> ToolType.CROP
      else -> ToolType.TEXT
    }
  }

  /**
   * Returns the tools inside a group in menu order. TEXT and CROP have no tools listed here, so
   * they, like any non-group type, get the one-element placeholder list, which keeps getCount at 1
   * instead of 0. The entries are the types ToolFactory.createTool takes; for example, it turns
   * SHAPE_ARROW into an ArrowTool with the fat style.
   */
  @JvmStatic
  fun getGroupTools(currentToolType: ToolType): List<Pair<ToolType?, Int>> {
    return when (currentToolType) {
      ToolType.DRAW -> listOf(
          Pair(ToolType.DRAW_HIGHLIGHT, R.drawable.ic_highlighter_tool_icon_24dp),
          Pair(ToolType.DRAW_PEN, R.drawable.ic_freeform_tool_icon_24dp)
      )
      ToolType.SHAPE -> listOf(
          Pair(ToolType.SHAPE_RECTANGLE, R.drawable.ic_rectangle_shape_tool_stroke_style_24dp),
          Pair(ToolType.SHAPE_ROUND_RECTANGLE, R.drawable.ic_round_rectangle_shape_tool_stroke_style_24dp),
          Pair(ToolType.SHAPE_CIRCLE, R.drawable.ic_circle_shape_tool_stroke_style_24dp),
          Pair(ToolType.SHAPE_ARROW, R.drawable.ic_arrow_tool_single_arrow_fat_icon_24px)
      )
      ToolType.SHOWCASE -> listOf(
          Pair(ToolType.SHOWCASE_RECTANGLE, R.drawable.ic_rectangle_showcase_tool_icon_24dp),
          Pair(ToolType.SHOWCASE_CIRCLE, R.drawable.ic_circle_showcase_tool_icon_24dp)
      )
      ToolType.MAGNIFY -> listOf(
          Pair(ToolType.MAGNIFY_RECTANGLE, R.drawable.ic_rectangle_magnify_tool_icon_24dp),
          Pair(ToolType.MAGNIFY_CIRCLE, R.drawable.ic_circle_magnify_tool_icon_24dp)
      )
      ToolType.HIDE -> listOf(
          Pair(ToolType.HIDE_FREEFORM, R.drawable.ic_freeform_hide_tool_pixelation_style_icon_24dp),
          Pair(ToolType.HIDE_CIRCLE, R.drawable.ic_circle_hide_tool_pixelation_style_icon_24dp),
          Pair(ToolType.HIDE_RECTANGLE, R.drawable.ic_rectangle_hide_tool_pixelation_style_icon_24dp)
      )
      else -> {
        // This is a Pair<Nothing?, Int>, which already fits the declared List<Pair<ToolType?,
        // Int>>, so no cast is needed here, unlike in getStyleVariants.
        listOf(Pair(null, -1))
      }
    }
  }

  /**
   * Style options for a tool, and each entry's parent is toolType. The first entry is the style
   * ToolFactory creates by default, e.g. TEXT gives TEXT_FILL.
   */
  @JvmStatic
  fun getStyleVariants(toolType: ToolType?): List<Pair<ToolType, Int>> {
    return when (toolType) {
      ToolType.TEXT -> listOf(
          Pair(ToolType.TEXT_FILL, R.drawable.ic_text_tool_fill_style_24dp),
          Pair(ToolType.TEXT_STROKE, R.drawable.ic_text_tool_stroke_style_24dp)
      )
      ToolType.DRAW_PEN -> listOf(
          Pair(ToolType.DRAW_PEN_NORMAL, R.drawable.ic_freeform_tool_icon_24dp),
          Pair(ToolType.DRAW_PEN_GLOW, R.drawable.ic_freeform_tool_glow_style_icon_24dp)
      )
      ToolType.SHAPE_RECTANGLE -> listOf(
          Pair(ToolType.SHAPE_RECTANGLE_STROKE, R.drawable.ic_rectangle_shape_tool_stroke_style_24dp),
          Pair(ToolType.SHAPE_RECTANGLE_DOTTED, R.drawable.ic_rectangle_shape_tool_dotted_style_24dp),
          Pair(ToolType.SHAPE_RECTANGLE_FILL, R.drawable.ic_rectangle_shape_tool_fill_style_24dp)
      )
      ToolType.SHAPE_CIRCLE -> listOf(
          Pair(ToolType.SHAPE_CIRCLE_STROKE, R.drawable.ic_circle_shape_tool_stroke_style_24dp),
          Pair(ToolType.SHAPE_CIRCLE_DOTTED, R.drawable.ic_circle_shape_tool_dotted_style_24dp),
          Pair(ToolType.SHAPE_CIRCLE_FILL, R.drawable.ic_circle_shape_tool_fill_style_24dp)
      )
      ToolType.SHAPE_ARROW -> listOf(
          Pair(ToolType.SHAPE_ARROW_FAT, R.drawable.ic_arrow_tool_single_arrow_fat_icon_24px),
          Pair(ToolType.SHAPE_ARROW_THIN, R.drawable.ic_arrow_tool_single_arrow_thin_style_icon_24dp),
          Pair(ToolType.SHAPE_ARROW_TWO_HEAD, R.drawable.ic_arrow_tool_double_arrow_style_icon_24px),
          Pair(ToolType.SHAPE_ARROW_LINE, R.drawable.ic_arrow_tool_line_style_icon_24px)
      )
      // The round rectangle's dotted style reuses the plain rectangle's dotted drawable.
      ToolType.SHAPE_ROUND_RECTANGLE -> listOf(
          Pair(ToolType.SHAPE_ROUND_RECTANGLE_STROKE, R.drawable.ic_round_rectangle_shape_tool_stroke_style_24dp),
          Pair(ToolType.SHAPE_ROUND_RECTANGLE_DOTTED, R.drawable.ic_rectangle_shape_tool_dotted_style_24dp),
          Pair(ToolType.SHAPE_ROUND_RECTANGLE_FILL, R.drawable.ic_round_rectangle_shape_tool_fill_style_24dp)
      )
      ToolType.HIDE_RECTANGLE -> listOf(
          Pair(ToolType.HIDE_RECTANGLE_PIXELATE, R.drawable.ic_rectangle_hide_tool_pixelation_style_icon_24dp),
          Pair(ToolType.HIDE_RECTANGLE_BLUR, R.drawable.ic_rectangle_hide_tool_blur_style_icon_24dp)
      )
      ToolType.HIDE_CIRCLE -> listOf(
          Pair(ToolType.HIDE_CIRCLE_PIXELATE, R.drawable.ic_circle_hide_tool_pixelation_style_icon_24dp),
          Pair(ToolType.HIDE_CIRCLE_BLUR, R.drawable.ic_circle_hide_tool_blur_style_icon_24dp)
      )
      ToolType.HIDE_FREEFORM -> listOf(
          Pair(ToolType.HIDE_FREEFORM_PIXELATE, R.drawable.ic_freeform_hide_tool_pixelation_style_icon_24dp),
          Pair(ToolType.HIDE_FREEFORM_BLUR, R.drawable.ic_freeform_hide_tool_blur_style_icon_24dp)
      )
      else -> {
        // DRAW_HIGHLIGHT, showcase and magnify tools, groups, null and style-level types have no
        // variants. They get the same placeholder as getGroupTools; the style popups take it as a
        // row of their own type.
        @Suppress("UNCHECKED_CAST")
        listOf(Pair(null, -1)) as List<Pair<ToolType, Int>>
      }
    }
  }

  /**
   * Gives the icon for a selected tool. Where a tool has styles, it is the drawable of the first
   * style in getStyleVariants; for example, SHAPE_ARROW gives the fat-arrow icon, matching
   * ArrowTool's starting style in ToolFactory. TEXT and CROP are the only group types listed.
   * Other groups and every style-level type return -1, which a caller has to check for before
   * using the value as a resource id.
   */
  @JvmStatic
  fun getIconRes(currentToolType: ToolType): Int {
    return when (currentToolType) {
      ToolType.TEXT -> R.drawable.ic_text_tool_fill_style_24dp
      ToolType.DRAW_PEN -> R.drawable.ic_freeform_tool_icon_24dp
      ToolType.DRAW_HIGHLIGHT -> R.drawable.ic_highlighter_tool_icon_24dp
      ToolType.SHAPE_RECTANGLE -> R.drawable.ic_rectangle_shape_tool_stroke_style_24dp
      ToolType.SHAPE_CIRCLE -> R.drawable.ic_circle_shape_tool_stroke_style_24dp
      ToolType.SHAPE_ARROW -> R.drawable.ic_arrow_tool_single_arrow_fat_icon_24px
      ToolType.SHAPE_ROUND_RECTANGLE -> R.drawable.ic_round_rectangle_shape_tool_stroke_style_24dp
      ToolType.SHOWCASE_RECTANGLE -> R.drawable.ic_rectangle_showcase_tool_icon_24dp
      ToolType.SHOWCASE_CIRCLE -> R.drawable.ic_circle_showcase_tool_icon_24dp
      ToolType.MAGNIFY_RECTANGLE -> R.drawable.ic_rectangle_magnify_tool_icon_24dp
      ToolType.MAGNIFY_CIRCLE -> R.drawable.ic_circle_magnify_tool_icon_24dp
      ToolType.HIDE_RECTANGLE -> R.drawable.ic_rectangle_hide_tool_pixelation_style_icon_24dp
      ToolType.HIDE_CIRCLE -> R.drawable.ic_circle_hide_tool_pixelation_style_icon_24dp
      ToolType.HIDE_FREEFORM -> R.drawable.ic_freeform_hide_tool_pixelation_style_icon_24dp
      ToolType.CROP -> R.drawable.ic_crop_black_24dp
      else -> -1
    }
  }
}
