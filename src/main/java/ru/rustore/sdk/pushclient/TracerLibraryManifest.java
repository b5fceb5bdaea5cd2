/*
 * Supplies the library's identity to the tracer through TracerLiteManifest, returning fixed
 * values, most of them taken from BuildConfig.
 */
package ru.rustore.sdk.pushclient;

import ru.ok.tracer.manifest.TracerLiteManifest;

public final class TracerLibraryManifest implements TracerLiteManifest {

    @Override
    public String appToken() {
        return BuildConfig.TRACER_LIB_TOKEN;
    }

    @Override
    public String buildUuid() {
        // Hard-coded here, unlike the other three values, which come from BuildConfig.
        return "85d71ad0-b615-11ef-8fcc-fd04850a9543";
    }

    @Override
    public String namespace() {
        return BuildConfig.LIBRARY_PACKAGE_NAME;
    }

    @Override
    public String versionName() {
        // Returns SDK_VERSION rather than LIBRARY_VERSION_NAME, so the value lacks the
        // "client_sdk/" prefix.
        return BuildConfig.SDK_VERSION;
    }
}
