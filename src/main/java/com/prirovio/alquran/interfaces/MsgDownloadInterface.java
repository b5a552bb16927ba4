/*
 * MultiDownloadService calls update on progress, successDownload then successExtract when done,
 * and error on failure.
 */
package com.prirovio.alquran.interfaces;

import com.prirovio.alquran.items.dm.GenericItem;

public interface MsgDownloadInterface {
    void successDownload(GenericItem item);
    void successExtract(GenericItem item);
    void update(GenericItem item);
    void error(GenericItem item);
}
