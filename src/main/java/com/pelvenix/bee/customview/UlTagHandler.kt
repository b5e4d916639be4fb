package com.pelvenix.bee.customview

import android.text.Editable
import android.text.Html

import org.xml.sax.XMLReader

/**
 * Renders <ul>/<li> lists as bulleted lines for Html.fromHtml before N, which ignores them.
 */
class UlTagHandler : Html.TagHandler {

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        if (tag == "ul" && !opening) {
            output.append("\n")
        }
        if (tag == "li" && opening) {
            output.append("\n\u2022 ")
        }
    }
}
