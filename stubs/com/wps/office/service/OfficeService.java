/*
 * Stand-in for the WPS office app's office service (its OfficeService and documents
 * interfaces): WPS is another program on the device. Written from this project's callers only.
 * The service is a local Binder that keeps the documents it was asked to open; a test hands it
 * to bindService (Robolectric's ShadowApplication.setComponentNameAndServiceForBindService).
 */
package com.wps.office.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public interface OfficeService extends IInterface {

    Documents getDocuments() throws RemoteException;

    interface Documents {
        /** The intent that opens the document at path in WPS. */
        Intent getDocumentIntent(String path, String password, Intent intent) throws RemoteException;

        /** The document at path once WPS has opened it. */
        Document waitForDocument(String path) throws RemoteException;
    }

    /** A document open in WPS. */
    class Document {
        final String path;

        Document(String path) {
            this.path = path;
        }
    }

    /** The service side: keeps the documents it opens, by path. */
    class Stub extends Binder implements OfficeService, Documents {
        private static final String DESCRIPTOR = OfficeService.class.getName();
        private final Map<String, Document> opened = new HashMap<>();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static OfficeService asInterface(IBinder binder) {
            // Only a binder from this process gives a service here; an AIDL-generated asInterface
            // wraps any other binder in a proxy, while this gives null for it.
            return binder == null ? null : (OfficeService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public Documents getDocuments() {
            return this;
        }

        @Override
        public synchronized Intent getDocumentIntent(String path, String password, Intent intent)
                throws RemoteException {
            if (!new File(path).isFile()) {
                throw new RemoteException("no such document: " + path);
            }
            opened.put(path, new Document(path));
            return new Intent(intent);
        }

        @Override
        public synchronized Document waitForDocument(String path) throws RemoteException {
            Document document = opened.get(path);
            if (document == null) {
                throw new RemoteException("document not opened: " + path);
            }
            return document;
        }
    }
}
