/*
 * Defines the fixed topics of an operations evaluation, each pairing a short display title with
 * guidance text describing the expected behaviour.
 */
package com.tordavex.cso.staff.ui

/**
 * Declaration order fixes the order of entries and each topic's ordinal, so reordering constants
 * changes any list built from them.
 */
internal enum class OperationEvaluationTopic(val title: String, val guidance: String) {
    CONSISTENCY("Consistency", "Doing your job in a consistent way."),
    CREATIVITY("Creativity", "Thinking out of the box and finding new solutions."),
    PROBLEM_SOLVING("Problem solving", "Solve problems immediately with no delay. If you cannot solve them, report them to the manager above."),
    LEADERSHIP("Leadership", "Assign the right task to the right employee and follow up to check if it is completed."),
    OWNERSHIP("Ownership", "Own tasks and resolve them within defined deadlines. Keep service-level agreements at all times. Report unsolved problems to higher management, resolve all tickets, and show ownership energy."),
    ACHIEVEMENTS("Achievements", "Ensure team, customer and company are satisfied. Ensure team members follow guidelines and achieve their KPIs. Reach company sales and quality targets.")
}
