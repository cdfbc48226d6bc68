/*
 * Re-splits recognized sentences into display sentences. recut flattens all word segments, and
 * groupLeftBy splits them at time gaps between words and at punctuation. combine turns each group
 * into one Sentence, and tryToPatch stretches sentences of 500 ms or less. groupByMin then joins
 * neighbours until each group reaches 500 ms, and each group is combined again. Only the words and
 * their times are used; the input sentences' own bounds and texts are dropped.
 */
package com.daldario.zongzi.data.model

fun List<Sentence>.recut(): Sequence<Sentence> {
    val words = flatMap { it.words }.asSequence()

    // Example: A(0–300), B(300–600), a comma, C(700–900) gives [A,B], closed by the comma, and [C]
    // as the final group; the comma is not kept.
    val groupByPunctuationMark =
        words.groupLeftBy { cur, next ->
            when {
                cur.isWord() ->
                    //對於單詞 與下一個單詞不相連時換組
                    if (next != null && next.isWord() && next.begin != cur.end) {
                        groupWith
                    } else {
                        groupNothing
                    }
                cur.content == "？" || cur.content == "?" ->
                    //對於問號 加入後換組
                    groupWith
                else ->
                    //對於其他標點 不加入並換組
                    groupWithLeft
            }
        }.flatMap {
            it.combine()
        }

    val adjustTime = groupByPunctuationMark.tryToPatch()
    // Example: durations 200, 250 and 100 sum to 550, which is at least 500, so those three become
    // one sentence from the first begin to the third end.
    return adjustTime.groupByMin(500) { it.duration }
        .flatMap { sentenceGroup ->
            sentenceGroup.combine()
        }
}

//合併句子
fun List<TimedText>.combine(): Sequence<Sentence> {
    // Groups passed in here are never empty; an empty list would give one Sentence with begin and
    // end 0 and empty content.
    val sentence = Sentence()
    val builder = StringBuilder()
    forEachIndexed { index, segment ->
        if (index == 0) {
            sentence.begin = segment.begin
        }
        // A one-element list hits both branches, so the result keeps that segment's begin and end.
        if (index == size - 1) {
            sentence.end = segment.end
        }
        builder.append(segment.content)
    }
    sentence.content = builder.toString()
    return listOf(sentence).asSequence()
}

//微調句子時間，延長不足500ms的句子
fun Sequence<Sentence>.tryToPatch(): Sequence<Sentence> {
    val minSentenceDuration = 500
    val result = mutableListOf<Sentence>()
    forEachIndexed { index, sentence ->
        when {
            (sentence.duration) > minSentenceDuration ->
                result.add(sentence)
            // Example: a sentence 1000–1200 whose next sentence begins at 2000 becomes 1000–1501,
            // edited in place; the new end never passes the next begin.
            index != this.count() - 1 && elementAtOrNull(index + 1)!!.begin - sentence.begin > minSentenceDuration ->
                sentence.apply {
                    end = begin + minSentenceDuration + 1
                }.also { result.add(it) }
            // Example: a sentence 5000–5200 after a result ending at 4000 gets begin 4699, which
            // is still not before the previous end.
            index != 0 && sentence.end - result.last().end > minSentenceDuration ->
                sentence.apply {
                    begin = end - minSentenceDuration - 1
                }.also { result.add(it) }
            else -> result.add(sentence)
        }
    }
    return result.asSequence()
}


private const val groupNothing = 0
private const val groupWithLeft = 1
private const val groupWith = 2

/**
 * @param group 根據當前元素和下一個元素判断是否分组
 * groupNothing = 0 加入當前組
 * groupWithLeft = 1 不加入當前元素，結束當前組
 * groupWith = 2 加入當前組後結束當前組
 */
fun <T> Sequence<T>.groupLeftBy(group: (T, T?) -> Int): Sequence<List<T>> {

    val result = mutableListOf<List<T>>()
    var list = mutableListOf<T>()

    // next is null only for the last item, which the callback treats as the end of input.
    forEachIndexed { index, item ->
        val next = if (index == this.count() - 1) {
            null
        } else {
            elementAtOrNull(index + 1)
        }
        val flag = group(item, next)
        if (flag == groupNothing || flag == groupWith) {
            list.add(item)
        }
        if (flag == groupWithLeft || flag == groupWith) {
            // An empty group is never emitted, so consecutive punctuation marks produce no empty
            // lists.
            if (list.size > 0) {
                result.add(list)
                list = mutableListOf()
            }
        }
    }
    // Words after the last punctuation mark make the final group.
    if (list.size > 0) result.add(list)
    return result.asSequence()
}

fun <T> Sequence<T>.groupByMin(
    minDuration: Long, block: (T) -> Long
): Sequence<List<T>> {
    val result = mutableListOf<List<T>>()
    var durationCount = 0L
    var currentList = mutableListOf<T>()
    forEachIndexed { index, item ->
        durationCount += block(item)
        currentList.add(item)
        when {
            // The check runs after adding, so a group closes on the item that reaches the minimum;
            // one item of 500 ms or more forms a group alone.
            durationCount >= minDuration -> {
                //已经够长了，结算
                result.add(currentList)
                currentList = mutableListOf<T>()
                durationCount = 0L
            }
            // Reached only when the last item leaves the sum below the minimum, so a short tail
            // stays its own group.
            index == this.count() - 1 -> {
                result.add(currentList)
            }
            else -> {
                //不够长，加下一个
            }
        }
    }
    return result.asSequence()
}
