/*
 * Draws one training poster tile in a lazy grid. Invoke looks up the poster by index. The tile
 * shows a cropped thumbnail for the chosen language, then a section line and a title line.
 * Clicking the tile hands the poster to onSelect. The language and viewModel values are passed on
 * to the image and to the text helpers.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.TrainingMediaPoster
import com.tordavex.cso.staff.data.languageEntry

internal class TrainingPosterGridItem(
    private val items: List<TrainingMediaPoster>,
    private val onSelect: (TrainingMediaPoster) -> Unit,
    private val language: String,
    private val viewModel: CsoViewModel
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val poster = items[index]
        Surface(
            modifier = Modifier.width(174.dp).clickable { onSelect(poster) },
            shape = RoundedCornerShape(8.dp),
            color = Color.White,
            border = BorderStroke(1.dp, Color(0xFFFF9800).copy(alpha = 0.45f))
        ) {
            Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // Lang can be null, so thumb is read with a safe call and null may reach
                // TrainingMediaImage.
                val lang = poster.languageEntry(language)
                // The text argument puts a period after both the section and the title, so
                // "Safety" and "Lifting" give "Safety. Lifting.". The image fills the 158 dp left
                // inside the padding, and at ratio 0.74 it is about 214 dp tall.
                TrainingMediaImage(
                    lang?.thumb, 480,
                    displaySection(poster, language) + ". " + displayTitle(poster, language) + ".",
                    ContentScale.Crop, Modifier.fillMaxWidth().aspectRatio(0.74f), language, viewModel
                )
                Text(displaySection(poster, language), color = Color(0xFFFF8A00), fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelSmall)
                // The fixed 34 dp height gives every tile the same title block, whether the title
                // takes one line or two. Text past two lines ends in an ellipsis.
                Text(
                    displayTitle(poster, language), style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Black, maxLines = 2,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.height(34.dp)
                )
            }
        }
    }
}
