/*
 * Draws one row of a lazy roster list. For the member at the given index, it derives that day's
 * roster entry and attendance mark. It then lays out three cells of 74 dp height: the member's
 * lead details, the day content, and a shift cell. The shift cell's callbacks open the shift
 * picker or the overtime editor through the shared mutable person-id states.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.tordavex.cso.staff.data.CsoUiState
import java.time.LocalDate
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class RosterItemContent(
  private val items: List<JsonObject>,
  private val activeDayRoster: List<JsonElement>,
  private val activeDay: LocalDate,
  private val shifts: List<JsonElement>,
  private val attendanceForDay: List<JsonElement>,
  private val state: CsoUiState,
  private val editable: Boolean,
  private val shiftPickerPersonId: MutableState<String?>,
  private val overtimePersonId: MutableState<String?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
    // itemIndex must lie within items, or indexing throws.
    val member = items[itemIndex]
    val roster = rosterDay(activeDayRoster, member, activeDay, shifts)
    // A member with no "id" text falls back to an empty id for the attendance lookup.
    val id = member.text("id") ?: ""
    val attendance = rosterAttendanceMark(attendanceForDay, id, activeDay)
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(3.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Weights 1.18, 0.42 and 1.4 sum to 3.0, so the cells take about 39%, 14% and 47% of the
      // width left after the 3 dp gaps.
      Surface(
        Modifier
          .weight(1.18f)
          .height(74.dp),
        shape = RoundedCornerShape(5.dp),
        color = Color(0xFFE4EEF9)
      ) {
        RosterItemLeadContent(member)
      }
      Surface(
        Modifier
          .weight(0.42f)
          .height(74.dp),
        shape = RoundedCornerShape(5.dp),
        color = Color(0xFFCDEBFA)
      ) {
        RosterDayContent(roster, state)
      }
      // The callbacks are remembered and keyed on the member, plus the roster for overtime, so a
      // new lambda is built only when those keys change.
      DailyRosterShiftCell(
        roster = roster,
        attendance = attendance,
        language = state.language,
        editable = editable,
        modifier = Modifier
          .weight(1.4f)
          .height(74.dp),
        onShiftPick = remember(member) { { openShiftPicker(member, shiftPickerPersonId) } },
        onOvertime = remember(roster, member) { { openOvertimeEditor(roster, member, overtimePersonId) } },
      )
    }
  }
}
