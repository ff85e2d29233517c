// Stand-in for the maker's player SDK (not available here): thrown when a video has no stream
// the device can play.
package com.valrebex.player.ott.models.video

class NoCompatibleStreamException : Exception("No compatible stream")
