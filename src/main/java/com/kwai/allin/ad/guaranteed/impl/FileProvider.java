package com.kwai.allin.ad.guaranteed.impl;

/**
 * Hands the downloaded APK of a promoted game to the package installer, under the authority
 * {@code <package>.guaranteed.fileprovider} with the roots of xml/guaranteed_file_paths.
 */
public class FileProvider extends com.kwai.opensdk.allin.internal.provider.FileProvider {
}
