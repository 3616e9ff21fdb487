package com.tordavex.cso.staff.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds composable lambdas that capture no state, built once and reused, so a recomposition does
 * not allocate a new lambda for these fixed labels and icons.
 */
internal object `ComposableSingletons$TeamPerformanceScreenKt` {
    internal val `lambda$-1267109384`: @Composable () -> Unit = {
        Text("Excel - editable employee cards")
    }

    internal val `lambda$215456367`: @Composable () -> Unit = {
        Text("PDF - printable employee cards")
    }

    internal val `lambda$1737289908`: @Composable () -> Unit = {
        Text("Team Performance report is ready")
    }

    /**
     * The RowScope receiver means this lambda is meant for the content slot of a row-based
     * composable such as a button.
     */
    internal val `lambda$-349741797`: @Composable RowScope.() -> Unit = {
        Text("SAVE FILE")
    }

    internal val `lambda$-406607143`: @Composable RowScope.() -> Unit = {
        Text("CLOSE")
    }

    internal val `lambda$1324052993`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Previous month")
    }

    internal val `lambda$226901880`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Next month")
    }

    internal val `lambda$-1181308871`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Refresh")
    }

    /**
     * Spacing item placed as its own entry in a lazy list. This one is 24.dp, and the one below is
     * 12.dp.
     */
    internal val `lambda$7774695`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    internal val `lambda$1713965300`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * The empty-state card for a month with no recorded interviews. It is an item lambda, so it
     * can be placed directly into a lazy list.
     */
    internal val `lambda$1971693477`: @Composable LazyItemScope.() -> Unit = {
        Surface(shape = RoundedCornerShape(12.dp), color = Color.White, content = `lambda$-640545302`)
    }

    /**
     * Declared after the Surface that uses it, so the Surface lambda reads this field only when it
     * runs. That happens after the object has finished initializing, which means the field is
     * non-null by then.
     */
    internal val `lambda$-640545302`: @Composable () -> Unit = {
        Text(
            "No interviews have been recorded for this employee this month.",
            modifier = Modifier.padding(all = 18.dp),
            color = Color.Gray
        )
    }

    internal val `lambda$1547845408`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    /**
     * The icon is decorative (null contentDescription) because the DETAILS text next to it already
     * names the action for accessibility.
     */
    internal val `lambda$731146965`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Filled.Visibility, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(5.dp))
        Text("DETAILS", fontWeight = FontWeight.Black)
    }

    internal val `lambda$1669867581`: @Composable () -> Unit = {
        Text("New interview", fontWeight = FontWeight.Black)
    }

    /**
     * The label sets the expected date input as ISO form, for example 2024-03-07.
     */
    internal val `lambda$-2052389748`: @Composable () -> Unit = {
        Text("Interview date (YYYY-MM-DD)")
    }

    internal val `lambda$478381424`: @Composable () -> Unit = {
        Text("Use signed-in manager")
    }

    internal val `lambda$1794755682`: @Composable RowScope.() -> Unit = {
        Text("CANCEL")
    }

    internal val `lambda$-1082294648`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Close guide")
    }

    /**
     * Same pattern as DETAILS: a decorative 17.dp icon, then a 5.dp gap before the label.
     */
    internal val `lambda$1524144815`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Filled.Edit, contentDescription = null, modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(5.dp))
        Text("EDIT")
    }

    /**
     * This button and the next one both throw away local edits, and their labels say so. The 11.sp
     * size keeps the long wording on the button.
     */
    internal val `lambda$249854099`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Filled.Refresh, contentDescription = null, modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(6.dp))
        Text("RELOAD SERVER AND DISCARD LOCAL EDITS", fontSize = 11.sp, fontWeight = FontWeight.Black)
    }

    internal val `lambda$-35715951`: @Composable RowScope.() -> Unit = {
        Text("CLOSE AND DISCARD LOCAL EDITS", color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
    }

    /**
     * The icon has no description because the visible BACK text names the action.
     */
    internal val `lambda$-1306924651`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        Text("BACK")
    }

    internal val `lambda$-1298263002`: @Composable () -> Unit = {
        Text("Manager note (optional)")
    }

    internal val `lambda$1069993240`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Close comparison")
    }

    internal val `lambda$1752274283`: @Composable () -> Unit = {
        Text("Independent conclusion")
    }

    internal val `lambda$-726886555`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        Text("BACK")
    }

    internal val `lambda$1160584100`: @Composable () -> Unit = {
        Text("Leave without saving conclusions?")
    }

    /**
     * States the rule for leaving this screen: manager interviews are already stored on the
     * server, and only the unsaved CEO conclusion text is lost on discard.
     */
    internal val `lambda$1329835685`: @Composable () -> Unit = {
        Text("Manager interviews are safe on the server. Only unsaved CEO conclusion text will be discarded.")
    }

    internal val `lambda$-890623459`: @Composable RowScope.() -> Unit = {
        Text("DISCARD")
    }

    internal val `lambda$-552120289`: @Composable RowScope.() -> Unit = {
        Text("KEEP EDITING")
    }

    internal val `lambda$362448023`: @Composable RowScope.() -> Unit = {
        Text("RETRY")
    }
}
