/*
 * Builds a fixed catalogue of text styles as StickerElement values from a JSON array written
 * inline in the initializer, then serves them by position or by id. On first access to the
 * singleton, the initializer parses the array with a Gson instance from GsonProvider into a list
 * kept in JSON order, then builds an id-keyed map over the same objects. count and getStyle read
 * the list, so positions run from 0 to count - 1, while findById reads the map. Nothing here
 * replaces or edits either collection after that, so every caller shares the same element
 * instances for the life of the process.
 */
package com.daldario.zongzi.entity.element

import com.daldario.zongzi.gson.GsonProvider
import com.daldario.zongzi.util.report
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import timber.log.Timber

/**
 * As a Kotlin object this is a process-wide singleton. The JVM runs its initializer once, on the
 * first access to any member, and other threads that touch it meanwhile wait until it finishes. If
 * the initializer throws, that first access fails with ExceptionInInitializerError and every later
 * access fails with NoClassDefFoundError. A single broken style entry therefore stops all use of
 * these styles rather than giving a shorter list. Parsing happens on that first access, not when
 * the app starts, so whichever caller touches the object first pays for decoding all 21 entries.
 */
object TextStyles {
    /**
     * Holds the styles in exactly the order they appear in the JSON array, and getStyle indexes
     * into this order. Position 0 holds the entry with id "1" and position 20 holds id "21", so a
     * position equals the numeric id minus one only while the entries stay listed in that order.
     * Reordering, inserting or removing an entry in the JSON shifts every later position. Any
     * caller that stores a position rather than an id would then pick up a different style. The
     * list is assigned once in the initializer and never replaced.
     */
    private val styles: List<StickerElement>
    /**
     * Maps each element's id string to the element, built from styles by associateBy, so the
     * values are the same object references as in the list, not copies. Keys compare as exact
     * strings: "1" and "01" are different keys. If two entries ever shared an id, associateBy
     * would keep the later one, so the map would hold fewer entries than the list. findById could
     * then not reach the earlier entry, while getStyle still could. The embedded ids "1" to "21"
     * are all distinct, so today both collections have 21 entries.
     */
    private val stylesById: Map<String, StickerElement>

    /**
     * Recomputed from the list on each read, and it is 21 for the embedded array. It is the
     * exclusive upper bound for getStyle, so a loop over 0 until count visits every style once, in
     * JSON order. Reading count is enough to trigger the whole parse if nothing has touched the
     * object yet, and it fails the same way as any other member if that parse fails.
     */
    val count: Int
        get() = this.styles.size

    // Built-in text styles parsed from the embedded JSON; a parse failure is logged and then fails with a null check
    init {
        // This nullable local receives the parse result inside the try, and it stays null when
        // either caught exception is thrown, because the assignment never completes. It shadows
        // the styles property, which is why the assignments after the try write this.styles and
        // this.stylesById explicitly. Without the this qualifier those lines would reassign the
        // local, the property would stay unassigned and the code would not compile. Holding the
        // result in a local lets both read-only properties be assigned exactly once after the try,
        // as Kotlin requires for a val without an initializer.
        var styles: List<StickerElement>? = null

        // Gson needs the full generic type to build a list whose elements are StickerElement.
        // Passing only List::class would lose the element type to erasure, and Gson would then
        // fill the list with its own generic map objects instead of StickerElement. The anonymous
        // TypeToken subclass keeps List<StickerElement> in its superclass signature, and .type
        // reads that back as a java.lang.reflect.Type, which is what fromJson receives below.
        val type = object : TypeToken<List<StickerElement>>() {}.type

        // Uses a Gson from GsonProvider rather than a plain Gson(), so any adapters or naming
        // rules that the provider sets up also apply to this parse. The JSON keys, such as
        // fontFamilyName, backgroundPaddingLeft and workflow, must match how that instance maps
        // StickerElement's fields. Under Gson's reflective mapping, a key that matches no field is
        // skipped without error, so a misspelt key silently leaves its field unset instead of
        // failing the parse.
        val gson = GsonProvider.createGson()
        // Only JsonSyntaxException and JsonIOException are caught below. Any other exception
        // thrown while parsing, for example one raised inside a type adapter, leaves the
        // initializer directly with its own type and message. It gets neither the Timber logging
        // nor the report call that the catch blocks perform, and it also fails the singleton for
        // the rest of the process.
        try {
            // The array holds 21 entries with ids "1" to "21" in order, each named text-style-<id>
            // with a thumbnail path ending in <id>.png. A new entry should keep these three in
            // step. Every entry shares the same defaultText, alignment, direction, fontSize,
            // centerX, centerY, lineSpacing, wordSpacing and shadow values. Entries 11 to 17 have
            // no background or backgroundPadding keys, so Gson leaves those fields unassigned for
            // them. Each workflow array keeps its order: one item for entries 1 to 10, two for 11,
            // 12 and 18 to 21, five for 13 to 16, three for 17.
            styles = gson.fromJson(
                "\n" +
                        "[\n" +
                        "  {\n" +
                        "    \"name\":\"text-style-1\",\n" +
                        "    \"id\":\"1\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/1.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"ButterTangXin-Bold\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"background\":\"#ffffffff\",\n" +
                        "    \"backgroundPaddingTop\": 0,\n" +
                        "    \"backgroundPaddingBottom\": 0,\n" +
                        "    \"backgroundPaddingLeft\": 400,\n" +
                        "    \"backgroundPaddingRight\": 400,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ff4a61d2\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  },\n" +
                        "  {\n" +
                        "    \"name\":\"text-style-2\",\n" +
                        "    \"id\":\"2\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/2.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"ButterTangXin-Bold\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"background\":\"#ff4a61d2\",\n" +
                        "    \"backgroundPaddingTop\": 0,\n" +
                        "    \"backgroundPaddingBottom\": 0,\n" +
                        "    \"backgroundPaddingLeft\": 400,\n" +
                        "    \"backgroundPaddingRight\": 400,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ffffffff\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  },\n" +
                        "  {\n" +
                        "    \"name\":\"text-style-3\",\n" +
                        "    \"id\":\"3\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/3.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"ButterTangXin-Bold\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"background\":\"#fffee9e4\",\n" +
                        "    \"backgroundPaddingTop\": 0,\n" +
                        "    \"backgroundPaddingBottom\": 0,\n" +
                        "    \"backgroundPaddingLeft\": 400,\n" +
                        "    \"backgroundPaddingRight\": 400,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ff5c6dd3\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  },\n" +
                        "  {\n" +
                        "    \"name\":\"text-style-4\",\n" +
                        "    \"id\":\"4\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/4.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"ButterTangXin-Bold\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"background\":\"#fff3d034\",\n" +
                        "    \"backgroundPaddingTop\": 0,\n" +
                        "    \"backgroundPaddingBottom\": 0,\n" +
                        "    \"backgroundPaddingLeft\": 400,\n" +
                        "    \"backgroundPaddingRight\": 400,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ff000000\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  },\n" +
                        "  {\n" +
                        "    \"name\":\"text-style-5\",\n" +
                        "    \"id\":\"5\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/5.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"WenYue-HouXianDaiTi-NC-W4-75\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"background\":\"#ffffffff\",\n" +
                        "    \"backgroundPaddingTop\": 0,\n" +
                        "    \"backgroundPaddingBottom\": 40,\n" +
                        "    \"backgroundPaddingLeft\": 400,\n" +
                        "    \"backgroundPaddingRight\": 400,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ff000000\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  },\n" +
                        "  {\n" +
                        "    \"name\":\"text-style-6\",\n" +
                        "    \"id\":\"6\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/6.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"WenYue-HouXianDaiTi-NC-W4-75\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"background\":\"#ffffffff\",\n" +
                        "    \"backgroundPaddingTop\": 0,\n" +
                        "    \"backgroundPaddingBottom\": 40,\n" +
                        "    \"backgroundPaddingLeft\": 400,\n" +
                        "    \"backgroundPaddingRight\": 400,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ffe4770d\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  },\n" +
                        "  {\n" +
                        "    \"name\":\"text-style-7\",\n" +
                        "    \"id\":\"7\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/7.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"WenYue-HouXianDaiTi-NC-W4-75\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"background\":\"#ffffffff\",\n" +
                        "    \"backgroundPaddingTop\": 0,\n" +
                        "    \"backgroundPaddingBottom\": 40,\n" +
                        "    \"backgroundPaddingLeft\": 400,\n" +
                        "    \"backgroundPaddingRight\": 400,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ff053f26\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  },\n" +
                        "  {\n" +
                        "    \"name\":\"text-style-8\",\n" +
                        "    \"id\":\"8\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/8.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"WenYue-HouXianDaiTi-NC-W4-75\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"background\":\"#ff000000\",\n" +
                        "    \"backgroundPaddingTop\": 0,\n" +
                        "    \"backgroundPaddingBottom\": 40,\n" +
                        "    \"backgroundPaddingLeft\": 400,\n" +
                        "    \"backgroundPaddingRight\": 400,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ffffffff\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  },\n" +
                        "  {\n" +
                        "    \"name\":\"text-style-9\",\n" +
                        "    \"id\":\"9\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/9.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"WenYue-HouXianDaiTi-NC-W4-75\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"background\":\"#ffe4770d\",\n" +
                        "    \"backgroundPaddingTop\": 0,\n" +
                        "    \"backgroundPaddingBottom\": 40,\n" +
                        "    \"backgroundPaddingLeft\": 400,\n" +
                        "    \"backgroundPaddingRight\": 400,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ffffffff\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  },\n" +
                        "  {\n" +
                        "    \"name\":\"text-style-10\",\n" +
                        "    \"id\":\"10\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/10.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"WenYue-HouXianDaiTi-NC-W4-75\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"background\":\"#ff053f26\",\n" +
                        "    \"backgroundPaddingTop\": 0,\n" +
                        "    \"backgroundPaddingBottom\": 40,\n" +
                        "    \"backgroundPaddingLeft\": 400,\n" +
                        "    \"backgroundPaddingRight\": 400,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ffffffff\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  },\n" +
                        "  {\n" +
                        "    \"name\":\"text-style-11\",\n" +
                        "    \"id\":\"11\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/11.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"PingFangSC-Semibold\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":40,\n" +
                        "        \"offsetY\":40,\n" +
                        "        \"foreground\":\"#ff000000\",\n" +
                        "        \"strokeWidth\":10,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ffffffff\",\n" +
                        "        \"strokeWidth\":10,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  },\n" +
                        "  {\n" +
                        "    \"name\":\"text-style-12\",\n" +
                        "    \"id\":\"12\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/12.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"PingFangSC-Semibold\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":40,\n" +
                        "        \"offsetY\":40,\n" +
                        "        \"foreground\":\"#ff000000\",\n" +
                        "        \"strokeWidth\":10,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#fffef9ab\",\n" +
                        "        \"strokeWidth\":10,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  },\n" +
                        "  {\n" +
                        "    \"name\":\"text-style-13\",\n" +
                        "    \"id\":\"13\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/13.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"WenYue-XinQingNianTi-NC-W8\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":70,\n" +
                        "        \"offsetY\":70,\n" +
                        "        \"foreground\":\"#ffffffff\",\n" +
                        "        \"strokeWidth\":60,\n" +
                        "        \"stroke\":\"#ffffffff\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ffffffff\",\n" +
                        "        \"strokeWidth\":60,\n" +
                        "        \"stroke\":\"#ffffffff\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":70,\n" +
                        "        \"offsetY\":70,\n" +
                        "        \"foreground\":\"#ffe4770d\",\n" +
                        "        \"strokeWidth\":30,\n" +
                        "        \"stroke\":\"#ffe4770d\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ffe4770d\",\n" +
                        "        \"strokeWidth\":30,\n" +
                        "        \"stroke\":\"#ffe4770d\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ffffffff\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  },\n" +
                        "  {\n" +
                        "    \"name\":\"text-style-14\",\n" +
                        "    \"id\":\"14\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/14.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"WenYue-XinQingNianTi-NC-W8\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":70,\n" +
                        "        \"offsetY\":70,\n" +
                        "        \"foreground\":\"#ffffffff\",\n" +
                        "        \"strokeWidth\":60,\n" +
                        "        \"stroke\":\"#ffffffff\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ffffffff\",\n" +
                        "        \"strokeWidth\":60,\n" +
                        "        \"stroke\":\"#ffffffff\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":70,\n" +
                        "        \"offsetY\":70,\n" +
                        "        \"foreground\":\"#ffe4770d\",\n" +
                        "        \"strokeWidth\":30,\n" +
                        "        \"stroke\":\"#ffe4770d\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ffe4770d\",\n" +
                        "        \"strokeWidth\":30,\n" +
                        "        \"stroke\":\"#ffe4770d\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#fffffaa8\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  },\n" +
                        "  {\n" +
                        "    \"name\":\"text-style-15\",\n" +
                        "    \"id\":\"15\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/15.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"WenYue-XinQingNianTi-NC-W8\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":70,\n" +
                        "        \"offsetY\":70,\n" +
                        "        \"foreground\":\"#ffffffff\",\n" +
                        "        \"strokeWidth\":60,\n" +
                        "        \"stroke\":\"#ffffffff\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ffffffff\",\n" +
                        "        \"strokeWidth\":60,\n" +
                        "        \"stroke\":\"#ffffffff\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":70,\n" +
                        "        \"offsetY\":70,\n" +
                        "        \"foreground\":\"#ff4a61d2\",\n" +
                        "        \"strokeWidth\":30,\n" +
                        "        \"stroke\":\"#ff4a61d2\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ff4a61d2\",\n" +
                        "        \"strokeWidth\":30,\n" +
                        "        \"stroke\":\"#ff4a61d2\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ffffffff\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  },\n" +
                        "  {\n" +
                        "    \"name\":\"text-style-16\",\n" +
                        "    \"id\":\"16\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/16.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"WenYue-XinQingNianTi-NC-W8\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":70,\n" +
                        "        \"offsetY\":70,\n" +
                        "        \"foreground\":\"#ffffffff\",\n" +
                        "        \"strokeWidth\":60,\n" +
                        "        \"stroke\":\"#ffffffff\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ffffffff\",\n" +
                        "        \"strokeWidth\":60,\n" +
                        "        \"stroke\":\"#ffffffff\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":70,\n" +
                        "        \"offsetY\":70,\n" +
                        "        \"foreground\":\"#ff4a61d2\",\n" +
                        "        \"strokeWidth\":30,\n" +
                        "        \"stroke\":\"#ff4a61d2\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ff4a61d2\",\n" +
                        "        \"strokeWidth\":30,\n" +
                        "        \"stroke\":\"#ff4a61d2\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#fffee9e4\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  },\n" +
                        " {\n" +
                        "    \"name\":\"text-style-17\",\n" +
                        "    \"id\":\"17\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/17.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"Goudy-Heavyface\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":50,\n" +
                        "        \"offsetY\":50,\n" +
                        "        \"foreground\":\"#ffe4770d\",\n" +
                        "        \"strokeWidth\":20,\n" +
                        "        \"stroke\":\"#ffe4770d\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ffe4770d\",\n" +
                        "        \"strokeWidth\":20,\n" +
                        "        \"stroke\":\"#ffe4770d\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#fff3d034\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  },\n" +
                        "  {\n" +
                        "    \"name\":\"text-style-18\",\n" +
                        "    \"id\":\"18\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/18.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"CourierPrime-Bold\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"background\":\"#ffbd9b75\",\n" +
                        "    \"backgroundPaddingTop\": 40,\n" +
                        "    \"backgroundPaddingBottom\": 80,\n" +
                        "    \"backgroundPaddingLeft\": 80,\n" +
                        "    \"backgroundPaddingRight\": 80,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":20,\n" +
                        "        \"offsetY\":30,\n" +
                        "        \"foreground\":\"#4D000000\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ffffffff\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ffffffff\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  },\n" +
                        "  {\n" +
                        "    \"name\":\"text-style-19\",\n" +
                        "    \"id\":\"19\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/19.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"CourierPrime-Bold\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"background\":\"#ff50b190\",\n" +
                        "    \"backgroundPaddingTop\": 40,\n" +
                        "    \"backgroundPaddingBottom\": 80,\n" +
                        "    \"backgroundPaddingLeft\": 80,\n" +
                        "    \"backgroundPaddingRight\": 80,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":20,\n" +
                        "        \"offsetY\":30,\n" +
                        "        \"foreground\":\"#4D000000\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ffffffff\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ffffffff\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  },\n" +
                        "  {\n" +
                        "    \"name\":\"text-style-20\",\n" +
                        "    \"id\":\"20\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/20.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"CourierPrime-Bold\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"background\":\"#ff4a6093\",\n" +
                        "    \"backgroundPaddingTop\": 40,\n" +
                        "    \"backgroundPaddingBottom\": 80,\n" +
                        "    \"backgroundPaddingLeft\": 80,\n" +
                        "    \"backgroundPaddingRight\": 80,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":20,\n" +
                        "        \"offsetY\":30,\n" +
                        "        \"foreground\":\"#4D000000\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ffffffff\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ffffffff\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  },\n" +
                        "  {\n" +
                        "    \"name\":\"text-style-21\",\n" +
                        "    \"id\":\"21\",\n" +
                        "    \"thumbnail\":\"asset:///style_thumbnails/21.png\",\n" +
                        "    \"defaultText\":\"松开修改\",\n" +
                        "    \"fontFamilyName\":\"CourierPrime-Bold\",\n" +
                        "    \"alignment\":\"center\",\n" +
                        "    \"wordSpacing\":0,\n" +
                        "    \"lineSpacing\":1000,\n" +
                        "    \"direction\":\"horizontal\",\n" +
                        "    \"shadowColor\":\"#ffffffff\",\n" +
                        "    \"shadowRadius\":0,\n" +
                        "    \"shadowOffsetX\":0,\n" +
                        "    \"shadowOffsetY\":0,\n" +
                        "    \"fontSize\":13000,\n" +
                        "    \"centerX\":1500000,\n" +
                        "    \"centerY\":100000,\n" +
                        "    \"background\":\"#ffa87b76\",\n" +
                        "    \"backgroundPaddingTop\": 40,\n" +
                        "    \"backgroundPaddingBottom\": 80,\n" +
                        "    \"backgroundPaddingLeft\": 80,\n" +
                        "    \"backgroundPaddingRight\": 80,\n" +
                        "    \"workflow\":[\n" +
                        "    {\n" +
                        "        \"offsetX\":20,\n" +
                        "        \"offsetY\":30,\n" +
                        "        \"foreground\":\"#4D000000\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ffffffff\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"offsetX\":0,\n" +
                        "        \"offsetY\":0,\n" +
                        "        \"foreground\":\"#ffffffff\",\n" +
                        "        \"strokeWidth\":0,\n" +
                        "        \"stroke\":\"#ff000000\"\n" +
                        "    }]\n" +
                        "  }\n" +
                        "]\n", type
            )
        } catch (e: JsonSyntaxException) {
            // Reached when the text is not valid JSON for this type. Examples are a missing comma
            // or brace between the concatenated pieces above, or a value whose JSON kind does not
            // fit the field it maps to, such as a quoted string where StickerElement expects a
            // number. Timber.e logs the throwable with its stack trace at error level through
            // whatever trees the app has planted. If no tree is planted, the log goes nowhere and
            // only the report call below records the failure.
            Timber.e(e)
            // Passes the same exception on to the report extension after logging it. The catch
            // block does not rethrow, so unless report itself throws, control falls through past
            // the try with the local styles still null. The failure then surfaces only at the null
            // assertion further down, which throws a different exception from this one.
            e.report()
        } catch (e: JsonIOException) {
            // JsonIOException is Gson's exception for failures while reading its input. This block
            // handles it exactly like the syntax error above: it logs with Timber, passes the
            // exception to report and falls through with the local styles still null, so both
            // kinds of failure end at the same null assertion.
            Timber.e(e)
            // The two catch blocks are identical, so any change to how parse failures are handled,
            // such as rethrowing or attaching a cause, has to be made in both.
            e.report()
        }

        // A failed parse becomes a NullPointerException thrown from the initializer. The JSON
        // exception caught above appears only in the log and in report, not as the cause of this
        // error, so tracking down a broken entry has to start from those records. Because this
        // runs during object initialization, the first caller sees the NullPointerException
        // wrapped in ExceptionInInitializerError. After that, callers see NoClassDefFoundError
        // rather than any null error.
        this.styles = styles!!
        // Every element must have a non-null id. The !! inside the key selector throws
        // NullPointerException for the first entry whose JSON lacks an "id" key or sets it to
        // null, and that also fails the whole initializer. associateBy walks the list in order, so
        // the map's iteration order follows the list. With the embedded ids, iterating stylesById
        // yields "1" through "21" in the same sequence as styles.
        this.stylesById = styles!!.associateBy { it.id!! }
    }

    /**
     * Returns the style at a zero-based position in JSON order: getStyle(0) is the entry with id
     * "1" and getStyle(20) is the entry with id "21". The index is passed straight to the list. A
     * negative i, or any i equal to or above count, throws IndexOutOfBoundsException rather than
     * returning null. The nullable return type only passes through whatever the list holds at that
     * slot, so a position taken from a UI list must lie in 0 until count.
     */
    fun getStyle(i: Int): StickerElement? {
        // The element returned is the shared instance also held in stylesById, not a copy.
        // getStyle(2) and findById("3") therefore return the same object, and === holds between
        // them. Any change a caller makes to it, where StickerElement allows changes, is seen by
        // every later caller of either method.
        return styles[i]
    }

    /**
     * Looks up a style by its id string in the map built at initialization, taking constant time
     * on average instead of scanning the list. It returns null when id is null or names no style.
     * findById("21") finds the last entry, while findById("22") returns null. findById("07") also
     * returns null, because matching is exact, with no trimming or number parsing. Unlike
     * getStyle, it never throws for an unknown key once the object is initialized.
     */
    fun findById(id: String?): StickerElement? {
        // The call compiles with a String? key through the standard library get that accepts a
        // wider key type than the map's String. associateBy builds a LinkedHashMap, which answers
        // null for a null key rather than throwing, so a null id simply yields null.
        return stylesById[id]
    }

}
