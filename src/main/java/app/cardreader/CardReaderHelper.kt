/*
 * Helpers for cleaning up recognised ID card text. It gives a fuzzy match against a fixed Omani
 * header, substring checks for known card field labels, and repair of common letter/digit mix-ups
 * in MRZ lines and names. Every function is stateless except formatMrz. That function reads the
 * shared liveness state in AppContainer to decide whether to return its input unchanged.
 */
package app.cardreader

import android.util.Log
import session.AppContainer

object CardReaderHelper {

    /**
     * 使用 Levenshtein Distance(编辑距离) 来比较输入的字符 text 与 OMAN 标准字符串的相似度
     * levenshtein distance,是一种计算两个字符串相似度的算法，它计算从一个字符串转换为另一个字符串所需的最小编辑次数，包括插入、删除和替换字符。
     * 如果相似度不小于阈值 threshold (0.29)，则说明输入字符串与 ROYAL OMAN POLICE D.G. OF CIVIL STATUS 相似，返回 true；否则，返回 false。
     *
     * @param text 输入字符
     * @return 是否相似
     */
    private fun isSimilarToOmanHeader(text: String): Boolean {
        val targetString = "ROYAL OMAN POLICE D.G. OF CIVIL STATUS"
        // Similarity is 1 minus distance divided by the longer length. For a 38-character input, a
        // distance of 27 gives about 0.289, which is rejected. A distance of 26 gives about 0.316,
        // which is accepted.
        val threshold = 0.29 // length: 38
        val maxLength = Math.max(text.length, targetString.length)
        // dp[i][j] holds the edit distance between the first i characters of text and the first j
        // characters of the target.
        val dp = Array(text.length + 1) { IntArray(targetString.length + 1) }
        for (i in 0..text.length) {
            for (j in 0..targetString.length) {
                // The first row and first column hold the cost of building from or shrinking to an
                // empty string, which is simply the length.
                if (i == 0) {
                    dp[i][j] = j
                } else if (j == 0) {
                    dp[i][j] = i
                } else {
                    // The cell takes the cheapest of a deletion, an insertion, or a substitution.
                    // The substitution is free when the two characters match.
                    dp[i][j] = Math.min(
                        Math.min(
                            dp[i - 1][j] + 1,
                            dp[i][j - 1] + 1
                        ),
                        dp[i - 1][j - 1] + if (text[i - 1] == targetString[j - 1]) 0 else 1
                    )
                }
            }
        }
        val distance = dp[text.length][targetString.length]
        // maxLength is never zero, because the target is not empty. An empty input gives distance
        // 38 and similarity 0, so it is rejected.
        val similarity = 1 - distance.toDouble() / maxLength
        Log.d("CardReaderHelper", "maxLength:$maxLength, distance:$distance, similarity:$similarity")
        return similarity >= threshold
    }

    fun isOmanHeaderIgnoreCase(input: String): Boolean {
        // The target is all capitals, so uppercasing the input makes the match ignore case.
        return isSimilarToOmanHeader(input.uppercase())
    }

    fun containsFieldLabel(input: String): Boolean {
        val matchStrs = listOf(
            "DATE OF BIRTH",
            "GENDER",
            "DISABILITY",
            "EXPIRY DATE",
            "SIGNATURE OF CARDHOLDER",
            "VISION & DISABILITY",
            "DRIVING LICENSE TYPE",
            "FIRST ISSUE DATE",
            "PLACE & DATE OF BIRTH",
            "BLOOD GROUP",
            "MANAMA",
            "ICBHR",
            "مكان وتاريخ الميلاد",
            "الجنس",
            "فصيلة الدم",
            "توقيع حامل البطاقة",
            "النظر و الإعاقة",
            "نوع رخصة القيادة",
            "تاريخ أول اصدار"
        )
        for (matchStr in matchStrs) {
            // Both sides are uppercased, which leaves the Arabic labels unchanged. The first label
            // that appears anywhere in the input returns true.
            if (input.uppercase().contains(matchStr.uppercase())) {
                return true
            }
        }
        return false
    }

    fun containsUaeLabel(input: String): Boolean {
        val matchStrs = listOf(
            "CARD NUMBER",
            "DATE OF BIRTH",
            "SIGNATURE",
            "UAE",
            "IF YOU FIND THIS CARD"
        )
        for (matchStr in matchStrs) {
            // Only the input is uppercased here, which works because every label in this list is
            // already in capitals.
            if (input.uppercase().contains(matchStr)) {
                return true
            }
        }
        return false
    }

    /***
     * 格式化MRZ字符
     *
     * 字母和数字替换规则：
     * 第一组（0-6）：字母 -> 数字
     * 第二组（7）：数字 -> 字母
     * 第三组（8-14）：字母 -> 数字
     * 第四组（15-17）：数字 -> 字母
     * 结果用 "<" 填充到29位，再接上输入的最后一个字符
     *
     * @param input 输入MRZ字符
     * @return 格式化后的MRZ字符，输入不足18位时返回空串
     */
    fun formatMrz(input: String): String {
        // The fixed groups below read up to index 17, so anything shorter than 18 characters
        // cannot be split.
        if (input.length < 18) {
            return ""
        }
        Log.d("CardReaderHelper", "length: ${input.length}, input:$input")
        // When the document is valid and the input holds three word characters followed by digits,
        // correction is skipped. \w also matches digits, so a run such as "AB12" is enough.
        if (AppContainer.livenessState.state().documentValid == true) {
            val partPattern = Regex("(\\w{3})(\\d+)") // 3个字符和1个或数个数字
            val partMatch = partPattern.find(input)
            if (partMatch != null) {
                return input
            }
        }
        // Indexes 0–6 and 8–14 are forced toward digits, and 7 and 15–17 toward letters.
        // Characters after index 17 are dropped, except the last one.
        val group0_6 = input.substring(0, 7) // 前7个字符
        val group7 = input.substring(7, 8) // 第8个字符
        val group8_14 = input.substring(8, 15) // 中间的部分，从索引8到索引14
        val group15_17 = input.substring(15, 18) // 索引15到索引17的3个字符
        val parts = listOf(group0_6, group7, group8_14, group15_17)

        // Example: "9001O1Z" + "5" + "2501O15" + "0MN" + "XX" becomes "9001012S2501015OMN". That
        // is padded with eleven '<' and ends with 'X', making 30 characters. This path always
        // returns 30 characters.
        return parts.mapIndexed { index, part ->
            when (index) {
                0, 2 -> lettersToDigits(part)
                1, 3 -> digitsToLetters(part)
                else -> part // 这种情况不会发生
            }
        }.joinToString("")
            .padEnd(29, '<') // 使用 <填充
            .plus(input.last()).also {
                Log.d("CardReaderHelper", "length: ${it.length}, result:$it")
            }
    }

    /**
     * 数字转字母
     */
    private fun digitsToLetters(part: String): String {
        // Only these characters change. The lowercase 'r' becomes 'F', and the other digits stay
        // as they are.
        val digitToLetter = mapOf(
            '0' to 'O',
            '1' to 'I',
            '2' to 'Z',
            '5' to 'S',
            'r' to 'F'
        )
        return part.map { digitToLetter[it] ?: it }.joinToString("")
    }

    /**
     * 字母转数字
     */
    private fun lettersToDigits(part: String): String {
        // Both 'I' and 'T' become '1'. Lowercase letters are not changed.
        val letterToDigit = mapOf(
            'Z' to '2',
            'S' to '5',
            'I' to '1',
            'O' to '0',
            'B' to '8',
            'T' to '1'
        )
        return part.map { letterToDigit[it] ?: it }.joinToString("")
    }


    /**
     * 姓名中数字替换为字母, 0->O, 1->I
     */
    fun normalizeName(name: String): String {
        // The keys are digits and the values are letters, so the order of replacement does not
        // matter. Both '6' and '9' become 'G'.
        val replacements = mapOf(
            '1' to 'I',
            '0' to 'O',
            '5' to 'S',
            '8' to 'B',
            '6' to 'G',
            '2' to 'Z',
            '9' to 'G'
        )
        var normalizedName = name
        for ((digit, letter) in replacements) {
            normalizedName = normalizedName.replace(digit, letter)
        }
        // trim removes only leading and trailing whitespace. Spaces inside the name are kept.
        return normalizedName.trim()
    }


}
