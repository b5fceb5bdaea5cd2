// Stand-in for the tracer SDK's TracerLiteManifest, which can't be had here: the identity that a bundled
// library gives the tracer, with the members that TracerLibraryManifest implements.
package ru.ok.tracer.manifest

interface TracerLiteManifest {
    fun appToken(): String
    fun buildUuid(): String
    fun namespace(): String
    fun versionName(): String
}
