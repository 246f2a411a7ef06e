package com.lorsaria.tau.pedometer.gui.share;

import android.net.Uri;

import java.io.File;

/**
 * Maps between files and content-provider URIs in both directions.
 */
interface FileUriMapper {

    /**
     * Fileオブジェクトから変換します.
     *
     * @param file 変換のもととなるFileオブジェクト
     * @return コンテントプロバイダ領域のUri
     */
    Uri toUri(File file);

    /**
     * Uriオブジェクトから変換します.
     *
     * @param uri コンテントプロバイダ領域のUri
     * @return ファイルを所有するFileオブジェクト
     */
    File toFile(Uri uri);
}
