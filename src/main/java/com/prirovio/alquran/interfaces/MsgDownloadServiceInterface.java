/*
 * Six download callbacks: start the service, check whether it must stop, then report progress,
 * download, extraction or error.
 */
package com.prirovio.alquran.interfaces;

import com.prirovio.alquran.items.dm.GenericItem;

public interface MsgDownloadServiceInterface {
    void startService();
    void checkIfServiceNeedsToStop();
    void sendProgress(GenericItem item);
    void successDownloaded(GenericItem item);
    void successExtracted(GenericItem item);
    void error(GenericItem item);
}
