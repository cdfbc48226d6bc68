package com.daldario.zongzi

/**
 * The view ids the screens look up, as R.id holds them.
 */
object ViewIds {
    const val addElementButton = R.id.addElementButton
    const val addElementTips = R.id.addElementTips
    const val autoPredictLayout = R.id.autoPredictLayout
    const val back = R.id.back
    const val borderContainer = R.id.borderContainer
    const val cancel = R.id.cancel
    const val close = R.id.close
    const val code = R.id.code
    const val confirm = R.id.confirm
    const val container = R.id.container
    const val content = R.id.content
    const val coverView = R.id.coverView
    const val delete = R.id.delete
    const val description = R.id.description
    const val draweeView = R.id.draweeView
    const val edit = R.id.edit
    const val editButtonContainer = R.id.editButtonContainer
    const val filterContainer = R.id.filterContainer
    const val liveWindow = R.id.liveWindow
    const val loader = R.id.loader
    const val middleButtonContainer = R.id.middleButtonContainer
    const val name = R.id.name
    const val ok = R.id.ok
    const val predict = R.id.predict
    const val refresh = R.id.refresh
    const val root = R.id.root
    const val seekBarView = R.id.seekBarView
    const val startPredict = R.id.startPredict
    const val storyBoard = R.id.storyBoard
    const val timeLine = R.id.timeLine
    const val timeRuler = R.id.timeRuler
    const val title = R.id.title
    const val topLayout = R.id.topLayout
    const val totalLength = R.id.totalLength
    const val tracksFrontSight = R.id.tracksFrontSight
    const val trimView = R.id.trimView
    const val url = R.id.url
    const val version = R.id.version
    const val videoList = R.id.videoList
    const val webFullscreenContainer = R.id.webFullscreenContainer
    const val webProgressBar = R.id.webProgressBar
    const val webViewContainer = R.id.webViewContainer
}
