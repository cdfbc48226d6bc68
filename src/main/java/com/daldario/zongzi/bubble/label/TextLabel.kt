/*
 * Holds one text bubble's content, position, rotation and style, and draws it through a
 * TextRenderer onto the canvas of an attached LabelEnvironment. Style from a TextElement or
 * StickerElement can arrive before any environment exists; it is then kept in style and applied by
 * setEnvironment, because positions and font size are scaled by the canvas width. refresh copies
 * every style value into the renderer, measures the text, and sizes the RotatedRect used for hit
 * tests and corners. draw calls refresh, then rotates about the centre and draws the layers.
 * toElement turns the current state back into permille values against a 3000-wide reference.
 */
package com.daldario.zongzi.bubble.label

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import com.daldario.zongzi.R
import com.daldario.zongzi.font.FontProvider
import com.daldario.zongzi.font.FontSource
import com.daldario.zongzi.font.brush.Brush
import com.daldario.zongzi.font.brush.BrushParser
import com.daldario.zongzi.font.brush.InvalidBrush
import com.daldario.zongzi.font.brush.SolidBrush
import com.daldario.zongzi.font.shape.RotatedRect
import com.daldario.zongzi.font.shape.Shape
import com.daldario.zongzi.text.render.TextLayer
import com.daldario.zongzi.text.render.TextRenderer
import com.daldario.zongzi.entity.element.BaseStyle
import com.daldario.zongzi.entity.element.fromPermille
import com.daldario.zongzi.entity.element.scaleFromPermille
import com.daldario.zongzi.entity.element.toPermille
import com.daldario.zongzi.entity.element.toPermilleRatio
import com.daldario.zongzi.entity.element.StickerElement
import com.daldario.zongzi.entity.element.TextElement
import com.daldario.zongzi.util.ObservableValue
import com.daldario.zongzi.util.MutablePropertyDelegate
import java.util.UUID

class TextLabel : Label {
  private var environment: LabelEnvironment? = null

  /**
   * Changing the content through observe marks the label dirty, so the next refresh measures the
   * text again.
   */
  var content: String by observe("")

  val id = UUID.randomUUID().toString()

  var fontSize: Float by observe(100f)

  /**
   * Each setter copies the value into shape, so contains, corners and intersects follow the
   * label's centre and angle.
   */
  override var x = 0f
    set(value) {
      field = value
      shape.centerX = value
    }
  override var y = 0f
    set(value) {
      field = value
      shape.centerY = value
    }

  var rotation = 0f
    set(value) {
      field = value
      shape.angle = value
    }

  override val corners: FloatArray
    get() = shape.corners

  override fun contains(x: Float, y: Float): Boolean = shape.contains(x, y)

  fun intersects(other: Shape): Boolean = shape.intersects(other)

  override val text: String?
    get() = content

  /**
   * The typeface is looked up in the font source shared by all labels; refresh needs it set before
   * it reaches the renderer.
   */
  fun setFontFamily(value: String) {
    fontFamilyName = value
    typeface = fontSource.typefaceFor(value)
  }

  /**
   * A new id is made on each call. Position and font size are scaled by ratio = canvasWidth /
   * 3000, so a 1500-pixel canvas gives 0.5. Without an environment the width is taken as 1, giving
   * a ratio of 1/3000.
   */
  override fun toElement(): TextElement {
    val width = environment?.canvasWidth?.toFloat() ?: 1f
    val ratio = width / 3000
    return TextElement().also {
      it.id = UUID.randomUUID().toString()
      it.originalStyle = elementId
      it.centerX = toPermilleRatio(x, ratio)
      it.centerY = toPermilleRatio(y, ratio)
      it.rotationAngle = toPermille(rotation)
      it.shadowColor = shadowBrush.toString()
      it.shadowRadius = toPermille(shadowRadius)
      it.shadowOffsetX = toPermille(shadowOffsetX)
      it.shadowOffsetY = toPermille(shadowOffsetY)
      it.background = backgroundBrush.toString()
      it.backgroundPaddingLeft = toPermille(paddingLeft)
      it.backgroundPaddingTop = toPermille(paddingTop)
      it.backgroundPaddingRight = toPermille(paddingRight)
      it.backgroundPaddingBottom = toPermille(paddingBottom)
      it.fontFamilyName = fontFamilyName
      it.alignment = alignment
      it.wordSpacing = toPermille(letterSpacing)
      it.lineSpacing = toPermille(lineSpacing)
      it.direction = direction
      it.text = content
      it.fontSize = toPermilleRatio(fontSize, ratio)
      it.workflow = layers.map(TextLayer::toTextStroke)
    }
  }

  /**
   * Nothing is drawn until an environment with a canvas is attached.
   */
  override fun draw() {
    val canvas = currentCanvas() ?: return

    // save and restore keep this label's rotation and translation from affecting other sprites
    // drawn later on the same canvas.
    canvas.save()

    this.refresh(true)
    canvas.rotate(rotation, x, y)
    // Moves the origin to the text's top-left so the text is centred on (x, y). For example, x =
    // 500 with a text width of 200 starts drawing at 400.
    canvas.translate(x - renderer.textWidth / 2, y - renderer.textHeight / 2)

    renderer.draw(canvas, layers)

    canvas.restore()
  }

  override fun attach(env: LabelEnvironment) {
    this.setEnvironment(env)
  }

  /**
   * This holds a style waiting for an environment; applyStyle uses it once and then clears it.
   */
  private var style: BaseStyle? = null
  var elementId: String? = null
    private set
  /**
   * layers and typeface stay unset until a style is applied, so refresh and draw rely on
   * applyStyleValues having run first.
   */
  private lateinit var typeface: Typeface
  private var fontFamilyName = ""
  private var shadowBrush: Brush = InvalidBrush
  private var backgroundBrush: Brush = InvalidBrush
  private var alignment: String = "left"
  private var direction: String = "horizontal"
  private var letterSpacing: Float = 1.2f
  private var lineSpacing: Float = 1.2f
  private var shadowRadius = 0f
  private var shadowOffsetX = 0f
  private var shadowOffsetY = 0f
  private var paddingLeft = 0f
  private var paddingTop = 0f
  private var paddingRight = 0f
  private var paddingBottom = 0f
  private lateinit var layers: List<TextLayer>

  /**
   * A TextElement's text is copied at once, so the content is readable even before the label is
   * attached.
   */
  fun setStyle(style: BaseStyle?) {
    this.style = style
    if (style is TextElement) {
      this.content = style.text
    }
  }

  fun setEnvironment(env: LabelEnvironment?) {
    this.environment = env
    if (environment != null) {
      applyStyle()
    }
  }

  /**
   * Before attach, the element is only stored for later. After attach, it is applied at once, and
   * replaceText decides whether its text overwrites the current content.
   */
  fun load(element: TextElement, replaceText: Boolean) {
    if (environment == null) {
      setStyle(element)
      elementId = element.originalStyle
    } else {
      applyText(element)
      if (replaceText) {
        this.content = element.text
      }

      refresh(true)
    }
  }

  /**
   * The current content is saved and restored around applySticker, so loading a sticker restyles
   * the label but keeps its text, position and size.
   */
  fun loadSticker(sticker: StickerElement?) {
    if (sticker == null) {
      return
    }

    if (environment == null) {
      setStyle(sticker)
      elementId = sticker.id
    } else {
      val content = this.content
      applySticker(sticker, true)
      this.content = content

      refresh(true)
    }
  }

  private var dirty = true

  /**
   * Returns false when no environment is attached, and true otherwise.
   */
  fun refresh(refresh: Boolean): Boolean {
    if (!dirty) {
      return true
    }

    dirty = true

    if (environment == null) {
      return false
    }

    this.renderer.shadowDx = shadowOffsetX
    this.renderer.shadowDy = shadowOffsetY
    this.renderer.shadowRadius = shadowRadius
    // Only a SolidBrush supplies a colour; any other brush, including InvalidBrush, renders the
    // shadow or highlight as transparent.
    this.renderer.shadowColor = (shadowBrush as? SolidBrush)?.color ?: Color.TRANSPARENT
    this.renderer.highlightColor = (backgroundBrush as? SolidBrush)?.color ?: Color.TRANSPARENT
    this.renderer.paddingLeft = paddingLeft
    this.renderer.paddingTop = paddingTop
    this.renderer.paddingRight = paddingRight
    this.renderer.paddingBottom = paddingBottom
    this.renderer.typeface = typeface
    this.renderer.textSize = fontSize
    // "left" and any unrecognised value both map to NORMAL.
    this.renderer.alignment =
        when (alignment) {
          "center" -> TextRenderer.Alignment.CENTER
          "left" -> TextRenderer.Alignment.NORMAL
          "right" -> TextRenderer.Alignment.OPPOSITE
          "justified" -> TextRenderer.Alignment.JUSTIFY
          else -> TextRenderer.Alignment.NORMAL
        }
    this.renderer.letterSpacing = letterSpacing
    this.renderer.lineSpacing = lineSpacing
    this.renderer.setText(content)
    this.renderer.measure()

    // The hit-test shape takes the measured text size, so it grows or shrinks with the content and
    // the font.
    shape.width = this.renderer.textWidth
    shape.height = this.renderer.textHeight

    return true
  }

  private fun currentCanvas(): Canvas? = environment?.canvas

  /**
   * Falls back to 100 when there is no environment.
   */
  private fun defaultFontSize(): Float = environment?.currentContext?.resources?.getDimension(
      R.dimen.bubble_default_text_size) ?: 100f

  /**
   * A TextElement only fills the content when it is empty, so text given to create or load is
   * kept.
   */
  private fun applyStyle() {
    val style = this.style
    if (style != null) {
      if (style is TextElement) {
        applyText(style)
        if (content.isEmpty()) {
          content = style.text
        }
      } else if (style is StickerElement) {
        applySticker(style, false)
      }

      // Clearing the pending style means it is applied only once per setStyle.
      setStyle(null)

      refresh(true)
    }
  }

  private fun applyStyleValues(style: BaseStyle) {
    shadowBrush = BrushParser.parse(style.shadowColor)
    shadowRadius = fromPermille(style.shadowRadius)
    shadowOffsetX = fromPermille(style.shadowOffsetX)
    shadowOffsetY = fromPermille(style.shadowOffsetY)

    backgroundBrush = BrushParser.parse(style.background)
    paddingLeft = fromPermille(style.backgroundPaddingLeft)
    paddingTop = fromPermille(style.backgroundPaddingTop)
    paddingRight = fromPermille(style.backgroundPaddingRight)
    paddingBottom = fromPermille(style.backgroundPaddingBottom)

    this.setFontFamily(style.fontFamilyName)

    alignment = style.alignment
    letterSpacing = fromPermille(style.wordSpacing)
    lineSpacing = fromPermille(style.lineSpacing)
    direction = style.direction
    layers = style.workflow.map(TextLayer.Companion::fromTextStroke)
  }

  private fun applyText(style: TextElement) {
    applyStyleValues(style)

    elementId = style.originalStyle

    val width = environment?.canvasWidth?.toFloat() ?: 1f
    val ratio = width / 3000

    rotation = fromPermille(style.rotationAngle)
    x = scaleFromPermille(style.centerX, ratio)
    y = scaleFromPermille(style.centerY, ratio)
    fontSize = scaleFromPermille(style.fontSize, ratio)
  }

  /**
   * Requires an attached environment, because the default placement uses the canvas size.
   */
  private fun applySticker(style: StickerElement, ignoreText: Boolean) {
    val env = environment
    if (env == null) {
      throw IllegalStateException("this label is not initialed")
    }

    applyStyleValues(style)

    elementId = style.id

    if (!ignoreText) {
      // A fresh sticker sits horizontally centred at four fifths of the height; on a 1080×1920
      // canvas that is (540, 1536).
      rotation = 0f
      x = env.canvasWidth / 2f
      y = env.canvasHeight * 4f / 5
      fontSize = defaultFontSize()
    }
  }

  // Any change to a delegated property forces the text to be measured again.
  private fun <T> observe(initial: T): MutablePropertyDelegate<T> = ObservableValue(initial) {
    dirty = true
  }

  private val renderer = TextRenderer()

  private val shape: RotatedRect = RotatedRect()

  companion object {
    // One font source is shared by every label.
    private val fontSource: FontSource = FontProvider()

    fun create(content: String): TextLabel = TextLabel().also {
      it.content = content
    }
  }
}
