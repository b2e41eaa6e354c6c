package com.talrario.utils

import java.util.regex.Pattern

object NameValidator {
    @JvmStatic fun getUniqueUserName(newName: String, existingNames: ArrayList<String>): String {

        var name = newName
        var counter = 1

        while (existingNames.contains(name)) {
            val index = getNamePart(name)
            name = "$index($counter)"
            counter++
        }

        return name
    }

    private fun getNamePart(input: String): String {
        return if (input.endsWith(")")) {
            val indexOfBrace = Pattern.quote("(")
            val splitted = input.split(indexOfBrace.toRegex())
            splitted[0]
        } else {
            input
        }
    }
}
