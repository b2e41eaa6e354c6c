/*
 * Makes a user name unique by adding a counter in parentheses until the name is not in the
 * existing list.
 */
package com.talrario.utils

import java.util.regex.Pattern

object NameValidator {
    @JvmStatic fun getUniqueUserName(newName: String, existingNames: ArrayList<String>): String {

        var name = newName
        var counter = 1

        // For example, with "Bob" and "Bob(1)" already taken, the loop tries "Bob(1)" and then
        // settles on "Bob(2)".
        while (existingNames.contains(name)) {
            val baseName = getNamePart(name)
            // The counter always starts at 1, whatever suffix the input already had.
            name = "$baseName($counter)"
            counter++
        }

        return name
    }

    private fun getNamePart(input: String): String {
        // Only names ending in ")" are cut, and the cut is at the first "(". So "A(b)(2)" becomes
        // "A".
        return if (input.endsWith(")")) {
            val openParenPattern = Pattern.quote("(")
            val splitted = input.split(openParenPattern.toRegex())
            splitted[0]
        } else {
            input
        }
    }
}
