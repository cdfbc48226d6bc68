/*
 * Marker interface with no members, implemented by ClipView and TrimHandle.
 */
package com.daldario.zongzi.ui.track.storyboard

interface ClipTrimTarget
