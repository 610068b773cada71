/*
 * Root-side bridge that answers client Messages: it opens framebuffer and input-event devices and
 * hands back their descriptors, takes screenshots in three ways, and starts reboot or shutdown
 * through a lazily built power helper. checkClientAccess authorizes a caller by hashing the public
 * key of each signing certificate of the caller UID's first package with SHA-256 and comparing the
 * hex text against fixed values and expectedCertHash, then caches the reply binder in clients.
 * Replies go to message.replyTo, except screenshot results, which are one-way transactions on the
 * binder of the Messenger in message.obj, and failures go back through sendError. The clients map
 * is shared with IdleQuitTask and the ClientRecord death links, and every access locks it.
 * scheduleIdleCheck arms a 20-second quit that a newly authorized client cancels, and onDestroy
 * stops the request queue and unlinks all cached clients.
 */
package com.prileza.rootbridge;

import android.content.Context;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.view.Surface;
import android.view.SurfaceControl;

import com.prileza.rcbridge.BridgeException;
import com.prileza.rcbridge.MessageLoop;
import com.prileza.rcbridge.ParcelableFd;
import com.prileza.rcbridge.RemoteLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public final class RootBridgeService {
    /**
     * Keys are client IBinders and values their ClientRecord death recipients; every read or write
     * synchronizes on this map because IdleQuitTask reads its size from the handler thread.
     */
    HashMap clients = new HashMap();    // client instances
    public Messenger messenger;

    /**
     * Static, so the value set by the second constructor applies to every instance. The computed
     * hash is 64 lowercase hex characters, so the default "none" can never match it.
     */
    private static String expectedCertHash = "none";

    /**
     * Once the four-int screenshot overload fails, captureScreenshot stops trying it for the rest
     * of this instance's life, and bitmap mode goes straight to the two-int overload.
     */
    private boolean screenshotLinkBroken = false;
    /**
     * Runs queued copies of requests through RequestCallback; enqueueRequest starts it and
     * onDestroy stops it.
     */
    MessageLoop requestQueue = new MessageLoop(new RequestCallback(this));
    private Context context;
    private PowerRebootHelper powerController;
    /**
     * A single instance, so the removeCallbacks in checkClientAccess cancels exactly the runnable
     * posted by scheduleIdleCheck.
     */
    private final Runnable idleQuitRunnable = new IdleQuitTask(this);
    private Handler handler;
    
/* ********************************************************************
 Constructor
 ********************************************************************** */
    public RootBridgeService() {
        // The handler must exist before the Messenger that wraps it, because clients send their
        // requests to that Messenger.
        handler = new ServiceHandler(this);
        messenger = new Messenger(handler);
    }

    /**
     * Writing the static hash here changes what isTrustedCertificate accepts for all instances,
     * including ones built earlier.
     */
    public RootBridgeService(String pCertHash) {
        expectedCertHash = pCertHash;
        handler = new ServiceHandler(this);
        messenger = new Messenger(handler);
    }
    
/* ********************************************************************
                         Helper Functions
 ********************************************************************** */
    // getPackageInfo method changes over versions
    private static PackageInfo getPackageInfoCompat(IPackageManager packageManager, String packageID) throws RemoteException {
        // Tries three call shapes in turn: the direct call against the compile SDK, then
        // reflective int flags with user 0, then int flags alone. Each NoSuchMethodError falls to
        // the next shape. If all three are missing it returns null, and checkClientAccess then
        // denies access.
        PackageInfo pi = null;

        try {
            // PackageManager.GET_SIGNATURES -> flag = 64, userId = 0 (long flags from API 33)
            pi = packageManager.getPackageInfo(packageID, PackageManager.GET_SIGNATURES, 0);
        } catch (NoSuchMethodError e1) {
            // int flags with userId, then the same method without userId argument
            try {
                pi = (PackageInfo) invokeHidden(packageManager, "getPackageInfo", new Class[]{String.class, int.class, int.class}, packageID, PackageManager.GET_SIGNATURES, 0);
            } catch (NoSuchMethodError e2) {
              try {
                pi = (PackageInfo) invokeHidden(packageManager, "getPackageInfo", new Class[]{String.class, int.class}, packageID, PackageManager.GET_SIGNATURES);
              } catch (NoSuchMethodError e3) {
                RemoteLogger.warn("getPackageInfo method search failed");
              }
            }
        }

        return pi;
    }

    /**
     * Calls a hidden framework method by name (the overloads of older releases are gone from the
     * current SDK). A missing method comes out as NoSuchMethodError, and what the method throws is
     * rethrown as is, so the callers' catches keep their meaning.
     */
    private static Object invokeHidden(Object target, String name, Class[] types, Object... args) throws RemoteException {
        try {
            // A Class target means a static method of that class, called with a null receiver; any
            // other target means an instance method of its runtime class. getMethod finds only
            // public methods, matched on the exact parameter types, and invoke unboxes the int
            // arguments.
            Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
            return cls.getMethod(name, types).invoke(target instanceof Class ? null : target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RemoteException) throw (RemoteException) cause;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            // This also covers IllegalAccessException, so an inaccessible overload is reported the
            // same way as a missing one and callers move on to their next fallback.
            throw new NoSuchMethodError(name + ": " + e);
        }
    }

    /**
     * Calls the public static four-int overload with width, height, 0 and -1, the same trailing
     * values that sendSurfaceFlingerRequest writes as minLayerZ and maxLayerZ. It returns null
     * when the link is already marked broken or the call fails this way; other runtime exceptions
     * reach the catches in handleBitmapRequest.
     */
    private Bitmap captureScreenshot(int width, int height) {
        Bitmap bitmap = null;
        if (!screenshotLinkBroken) {
            try {
                bitmap = (Bitmap) invokeHidden(SurfaceControl.class, "screenshot", new Class[]{int.class, int.class, int.class, int.class}, width, height, 0, -1);
            } catch (RemoteException | LinkageError ignored) {
                // NoSuchMethodError is a LinkageError, so a missing overload lands here and is
                // never looked up again.
                screenshotLinkBroken = true;
                RemoteLogger.warn("SurfaceControl link failed screenshot4");
            }
        }
        return bitmap;
    }

    /**
     * Open an existing file, returns null if it does not exist
     */
   private static DeviceFile openDeviceFile(String path, String accessMode) throws BridgeException {
        // Returns null only when the path does not exist. Mode "w" opens a write-only
        // FileOutputStream, and any other mode goes to RandomAccessFile, which rejects anything
        // but "r", "rw", "rws" or "rwd" with IllegalArgumentException ("Arg Error").
        // FileNotFoundException must be caught before IOException because it is a subclass. The
        // caller owns the returned DeviceFile and must close it.
        try {
            File f = new File(path);
            if (!f.exists())
                return null;
            if (accessMode.equals("w")) {
                return new DeviceFile(new FileOutputStream(f));
            }
            return new DeviceFile(new RandomAccessFile(f, accessMode));
        } catch (final FileNotFoundException exFileNotFound) {
            throw new BridgeException("Access denied");
        } catch (final IOException exIO) {
            throw new BridgeException("IO Error:" + exIO.getMessage());
        } catch (final IllegalArgumentException exIllegalArg) {
            throw new BridgeException("Arg Error:" + exIllegalArg.getMessage());
        }
    } // openDeviceFile
    
/* ********************************************************************
                         Implementations
    ********************************************************************** */
    static void sendAccessDenied(Message message) {
        // Error code 1 marks a denied request; the other codes in this class are 2 for not found,
        // 7 for security errors, 8 for link failures and 9 for general failures.
        sendError(message, 1, "Access denied");
    }

    // Take a screenshot by surface, bitmap or SurfaceFlinger and reply to the client
    void handleScreenshotRequest(Message message) {
        // Needs replyTo for error replies and obj for result transactions. Surface mode is tried
        // first, then bitmap mode, and only when neither flag applies is the request forwarded to
        // SurfaceFlinger.
        Parcel reply = null;
        if (message.replyTo == null || message.obj == null) {
            RemoteLogger.warn("No binder to reply screenshot");
            return;
        }
        if (handleSurfaceRequest(message) || handleBitmapRequest(message)) {
            return;
        }
        try {
            reply = Parcel.obtain();
            // On failure sendSurfaceFlingerRequest has already sent the error. On success the
            // reply parcel that SurfaceFlinger filled is passed on unchanged as the data of a
            // one-way transaction with code 15 to the client's binder.
            if (!sendSurfaceFlingerRequest(message, reply)) {
                return;
            }
            ((Messenger) message.obj).getBinder().transact(15, reply, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException ex) {
            RemoteLogger.warn("Reply transaction failed", ex);
        } finally {
            // Runs on the early return too, so the obtained parcel is always returned to the pool.
            if (reply != null) {
                reply.recycle();
            }
        }
    }

    // Send the framebuffer device descriptor to the client
    static void openFramebuffer(Message message) {
        // arg1 picks the device: arg1 = 0 tries /dev/graphics/fb0 first and then /dev/fb0, and
        // error 2 goes back if neither exists. On success the reply has what = 3 and the
        // descriptor under "fd".
        DeviceFile file = null;
        int index = message.arg1;
        if (message.replyTo == null) {
            RemoteLogger.warn("No binder to reply fd");
            return;
        }
        String path = "/dev/graphics/fb" + index;
        if (!new File(path).exists()) {
            path = "/dev/fb" + index;
            if (!new File(path).exists()) {
                RemoteLogger.verbose("Framebuffer device not found, index: " + index);
                sendError(message, 2, "File not found");
                return;
            }
        }
        try {
            file = openDeviceFile(path, "r");
            Message reply = Message.obtain(null, 3);
            reply.getData().putParcelable("fd", new ParcelableFd(file.getFileDescriptor()));
            message.replyTo.send(reply);
        } catch (BridgeException ex) {
            // Forwards the code the exception carries; openDeviceFile builds its exceptions from a
            // message alone.
            sendError(message, ex.getCode(), ex.getMessage());
        } catch (RemoteException ex) {
            RemoteLogger.warn("Open framebuffer response failed", ex);
        } finally {
            // The device is closed in finally, after send has returned, and on the error paths
            // too.
            if (file != null) {
                file.close();
            }
        }
    }

    /**
     * Same teardown as IdleQuitTask but unconditional; it must run on the thread whose looper
     * should stop, because Looper.myLooper() is the calling thread's looper.
     */
    void quit() {
        onDestroy();
        Looper.myLooper().quit();
    }

    // Pass a copy of the request to the request queue
    void enqueueRequest(Message message) {
        // The Looper recycles a dispatched Message once handleMessage returns, so a copy is queued
        // instead of the original. replyTo is set explicitly so the queued copy can still answer
        // the client.
        requestQueue.start();
        Message copy = Message.obtain();
        copy.copyFrom(message);
        copy.replyTo = message.replyTo;
        requestQueue.post(copy);
    }

    // Send the input event device descriptor to the client
    static void openInputDevice(Message message) {
        // Opens /dev/input/eventN (N from arg1) write-only through mode "w" and replies with what
        // = 5 and the descriptor under "fd". A missing device gives error 2, and the file is
        // closed in finally.
        DeviceFile file = null;
        int index = message.arg1;
        if (message.replyTo == null) {
            RemoteLogger.warn("No binder to reply input");
            return;
        }
        try {
            Message reply = Message.obtain(null, 5);
            Bundle replyData = reply.getData();
            file = openDeviceFile("/dev/input/event" + index, "w");
            if (file == null) {
                sendError(message, 2, "File not found");
                return;
            }
            replyData.putParcelable("fd", new ParcelableFd(file.getFileDescriptor()));
            message.replyTo.send(reply);
        } catch (BridgeException ex) {
            sendError(message, ex.getCode(), ex.getMessage());
        } catch (RemoteException ex) {
            RemoteLogger.warn("Open input request failed", ex);
        } finally {
            if (file != null) {
                file.close();
            }
        }
    }

    /**
     * Replies with what = 20 and arg1 set to the power helper's getCapabilities value. A null
     * replyTo ends in the NullPointerException catch and is only logged.
     */
    void sendSupportedFeatures(Message message) {
        try {
            Message reply = Message.obtain(null, 20);
            reply.arg1 = getPowerController().getCapabilities();
            reply.arg2 = 0;
            message.replyTo.send(reply);
            RemoteLogger.info("Supported features has been sent: " + reply.arg1);
        } catch (RemoteException ex) {
            RemoteLogger.warn("Failed to send error to client", ex);
        } catch (NullPointerException ex) {
            RemoteLogger.warn("Pointer exception while sending error", ex);
        }
    }

    /**
     * A null return means the reboot started, and the client gets no success reply; any returned
     * text goes back as error 9.
     */
    void rebootDevice(Message message) {
        String error = getPowerController().reboot();
        if (error == null) {
            RemoteLogger.info("Device reboot has been started");
        } else {
            sendError(message, 9, error);
        }
    }

    /**
     * Same contract as rebootDevice: null means started, and any text goes back as error 9.
     */
    void shutdownDevice(Message message) {
        String error = getPowerController().shutdown();
        if (error == null) {
            RemoteLogger.info("Device shutdown has been started");
        } else {
            sendError(message, 9, error);
        }
    }

    // Authorize client and cache authorized client IDs
    final boolean checkClientAccess(Message message, int clientUID, int clientPID) throws RemoteException {
        // A binder cached under the same UID passes at once. Otherwise the UID's first package is
        // looked up, and access is granted if any of its signing certificates passes
        // isTrustedCertificate. Only a grant with a non-null reply binder is cached, so clients
        // without replyTo go through the full check on every call.
        boolean clientAccessGranted = false;
        
        // check for cached clients first, don't exist, do real test
        if (message.replyTo != null && isCachedClient(message.replyTo.getBinder(), clientUID)) {
            return true;
        }
        RemoteLogger.verbose(String.format("Checking client pid=%d, uid=%d", clientPID, clientUID));
        IPackageManager pm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
        String[] packages = pm.getPackagesForUid(clientUID);
        for (String name : packages) {
            RemoteLogger.verbose("Client package ID found: " + name);
        }
        // Only the first package name is checked, so for a UID shared by several packages the
        // others play no part.
        String packageID = packages[0];
        PackageInfo pi = getPackageInfoCompat(pm, packageID); // can be multiple signatures
        if (pi != null) {
            Signature[] targetSigs = pi.signatures;
            RemoteLogger.verbose(String.format("%d signatures so far", targetSigs.length));
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                for (Signature targetSig : targetSigs) {
                    if (isTrustedCertificate(targetSig.toByteArray(), cf)) {
                        clientAccessGranted = true;
                        RemoteLogger.info("Client '" + packageID + "' access granted.");
                        break;
                    }
                }
            } catch (CertificateException e) {
                RemoteLogger.warn("Could not get instance of X509 certificate from the factory", e);
            }
        } else {
            RemoteLogger.warn("Package info not found");
        }
        if (clientAccessGranted) {
            if (message.replyTo != null) {
                IBinder clientBinder = message.replyTo.getBinder();
                if (clientBinder != null) {
                    // remove delayed callback
                    handler.removeCallbacks(idleQuitRunnable);
                    // to detect proxy death and
                    // update the clients list (remove died client)
                    try {
                        ClientRecord deadHandler = new ClientRecord(this, clientBinder, clientUID);
                        // Linking comes before caching: linkToDeath throws RemoteException for a
                        // binder that is already dead, so such a binder never enters the map.
                        clientBinder.linkToDeath(deadHandler, 0);
                        synchronized (clients) {
                            // clear the cache once more than 10 clients are cached
                            if (clients.size() > 10) {
                                clearClients();
                            }
                            clients.put(clientBinder, deadHandler);
                        }
                    } catch (RemoteException ex) {
                        RemoteLogger.info("Error while linking to death", ex);
                    }
                }
            }
        }
        return clientAccessGranted;
    }

    /**
     * Cascade message to SurfaceFlinger
     */
    private static boolean sendSurfaceFlingerRequest(Message message, Parcel reply) {
        // Builds an ISurfaceComposer parcel and sends it synchronously with the transaction code
        // from arg2; the field order must match what that code reads. arg1 = 1 selects a fixed
        // layout with zero sizes and layers 0 to -1, while other values take reqWidth, reqHeight,
        // minLayerZ and maxLayerZ from the bundle with the same defaults. Returns true only when
        // transact returned without an exception; every failure has already been sent as error 9
        // or 7.
        boolean success = false;
        Parcel data = null;

        IBinder flinger = ServiceManager.getService("SurfaceFlinger");

        if (flinger != null) {
            int transactionCode = message.arg2;
            try {
                data = Parcel.obtain();//create new Parcel objects for types
                data.writeInterfaceToken("android.ui.ISurfaceComposer");
                Bundle msgData = message.getData();
                // see flags below
                boolean containsDisplayBinder = msgData != null && msgData.containsKey("displayBinder");
                boolean containsGraphicsBufferProducer = msgData != null && msgData.containsKey("graphicsBufferProducer");
                boolean containsDisplayIsCpuConsumer = msgData != null && msgData.containsKey("isCpuConsumer");
                // send message data's displayBinder as IBinder to writeStrongBinder.
                IBinder displayBinder = null;
                // Messenger is Parcelable, so clients wrap the binders they pass in Messengers,
                // and the raw IBinder is taken out here.
                if (containsDisplayBinder) {
                    Messenger msgr = msgData.getParcelable("displayBinder");
                    if (msgr != null) displayBinder = msgr.getBinder();
                }

                IBinder gfxBinder = null;
                if (containsGraphicsBufferProducer) {
                    Messenger producerMessenger = msgData.getParcelable("graphicsBufferProducer");
                    if (producerMessenger != null) {
                        gfxBinder = producerMessenger.getBinder();
                    }
                }
                // ISurfaceComposer.captureScreen
                if (message.arg1 == 1) {
                    // android.view.SurfaceControl.screenshot(IBinder display, Surface consumer, int width, int height)
                    if (displayBinder != null)
                        data.writeStrongBinder(displayBinder);
                    else
                        data.writeInt(0);

                    // The producer binder is written only when present, so without it the width
                    // field follows the display field directly.
                    if (gfxBinder != null)
                        data.writeStrongBinder(gfxBinder);

                    data.writeInt(0);     //int reqWidth
                    data.writeInt(0);     //int reqHeight
                    data.writeInt(0);     //int minLayerZ
                    data.writeInt(-1);    //int maxLayerZ

                    if(containsDisplayIsCpuConsumer)
                        data.writeInt(msgData.getInt("isCpuConsumer"));
                }
                // ISurfaceComposer.captureScreen
                else {
                    // Here the key's presence alone decides: a present key whose Messenger is null
                    // writes a null binder, while the arg1 = 1 branch writes an int 0 in that
                    // case. Without the key the display is an int taken from "display".
                    if (containsDisplayBinder)
                        data.writeStrongBinder(displayBinder);
                    else
                        data.writeInt(msgData.getInt("display", 0));

                    if (gfxBinder != null)
                        data.writeStrongBinder(gfxBinder);

                    data.writeInt(msgData.getInt("reqWidth", 0)); //int reqWidth
                    data.writeInt(msgData.getInt("reqHeight", 0)); //int reqHeight
                    data.writeInt(msgData.getInt("minLayerZ", 0)); //int minLayerZ
                    data.writeInt(msgData.getInt("maxLayerZ", -1)); //int maxLayerZ

                    if(containsDisplayIsCpuConsumer)
                        data.writeInt(msgData.getInt("isCpuConsumer"));
                }
                // Flags 0 make this a blocking call, so reply is filled before it returns; the
                // caller owns reply and recycles it.
                flinger.transact(transactionCode, data, reply, 0); // call .remote
                success = true;
            } catch (RemoteException ex) {
                sendError(message, 9, "SurfaceFlinger transact failed: " + ex.getMessage());
            } catch (SecurityException e) {
                sendError(message, 7, "SurfaceFlinger security error: " + e.getMessage());
            } finally {
                if (data != null) {
                    data.recycle();
                }
            }
        } else {
            sendError(message, 9, "Cannot connect to SurfaceFlinger");
        }
        return success;
    }

    /**
     * Parses the DER signature bytes as an X.509 certificate and hashes its encoded public key
     * rather than the whole certificate, so a certificate re-issued for the same key still
     * matches. Parse failures and a missing SHA-256 provider both return false.
     */
    private static boolean isTrustedCertificate(byte[] signature, CertificateFactory cf) {
        InputStream derInputStream = new ByteArrayInputStream(signature);
        X509Certificate certificate;

        try {
            certificate = (X509Certificate) cf.generateCertificate(derInputStream);
        } catch (CertificateException e) {
            RemoteLogger.warn("Certificate validity check failed", e);
            return false;
        }

        try {
            byte[] publicKey = MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded());
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < publicKey.length; i++) {
                // Masking with 0xFF keeps a negative byte from sign-extending: -1 becomes "ff",
                // and 0x0a gives "a", which the next line pads to "0a", so 32 digest bytes always
                // give 64 characters.
                String hexByte = Integer.toHexString(0xFF & publicKey[i]);
                if (hexByte.length() == 1) hexString.append("0");
                hexString.append(hexByte);
            }
            final String newHash = hexString.toString();
            RemoteLogger.verbose("Client certificate: '" + newHash + "'");

            // The match is exact and case-sensitive, so expectedCertHash must be given as
            // lowercase hex to match.
            if (newHash.equals(
                    "942496f34f60d27aedb16e633f8ef0ad05a746c2cbda9e229eefb5ca58ad2703")
                    || newHash.equals("82ebc413fb9e1bdc937e569ef93dd7874968a6a626eb6b25163531ee89971ff0")
                    || newHash.equals("3a0aecdd648c51e34e95b7ceecd168063a9737db09b1e32c0665dde415b94488")
                    || newHash.equals("b9b5c161e2e48c91b46a07443c8b5cd175c768c5155f27316dabdcf7fcb024a6")
                    || newHash.equals("72a9115b192d631659abd7d64b68834108e06861174b36090fa0ade03373a756")
                    || newHash.equals("a036205a3e0908b284be3af43a6663884c72ff66379266be75eba7d1773c748e")
                    || newHash.equals("93dbf25e0e3f6918cc46fc030ecce82a508463518b6990e79e1ee0cc0ec105c1")
                            || newHash.equals(expectedCertHash)) {
                return true;
            }
            RemoteLogger.warn("Client certificate does not match.");
            return false;
        } catch (NoSuchAlgorithmException e) {
            RemoteLogger.warn("No encryption algorithm", e);
        }
        return false;
    }

    /**
     * Two-int overload used when captureScreenshot returns null. It sets no broken flag, so it is
     * tried again on every bitmap request that reaches it.
     */
    private static Bitmap captureScreenshotLegacy(int width, int height) {
        Bitmap bitmap = null;
        try {
            bitmap = (Bitmap) invokeHidden(SurfaceControl.class, "screenshot", new Class[]{int.class, int.class}, width, height);
        } catch (RemoteException | LinkageError ignored) {
            RemoteLogger.warn("SurfaceControl link failed screenshot2");
        }
        return bitmap;
    }

    /**
     * Send a generic failure message back to the client.
     */
    static void sendError(Message message, int errorId, String what) {
        // The reply has what = 0, arg1 = error code and arg2 = the failed request's what, with the
        // text under "msg". For request what = 14 the request's obj is copied to the reply too. A
        // null replyTo ends in the NullPointerException catch and is only logged.
        try {
            Message reply = Message.obtain(null, 0);
            reply.arg1 = errorId;
            reply.arg2 = message.what; // original request ID
            if (message.what == 14) {
                reply.obj = message.obj;
            }
            reply.getData().putString("msg", what);
            message.replyTo.send(reply);
        } catch (RemoteException ex) {
            RemoteLogger.warn("Failed to send error to client", ex);
        } catch (NullPointerException ex) {
            RemoteLogger.warn("Pointer exception while sending error", ex);
        }
    }

    final PowerRebootHelper getPowerController() {
        // The helper is created once and cached even when the power service is missing, in which
        // case it holds a null manager and later calls never retry the lookup. It captures context
        // at creation, so attachContext has to come first.
        if (powerController != null) {
            return powerController;
        }
        // create new instance
        IBinder powerService = ServiceManager.getService("power");
        if (powerService == null) {
            powerController = new PowerRebootHelper(null, context);
            RemoteLogger.verbose("Failed to connect to PowerManagerService for reboot/shutdown");
        } else {
            IPowerManager powerManager = IPowerManager.Stub.asInterface(powerService);
            powerController = new PowerRebootHelper(powerManager, context);
        }
        return powerController;
    }

    // clears the cached client records
    private void clearClients() {
        // Each record is unlinked before the map is cleared, so dropped clients raise no later
        // death callbacks. checkClientAccess calls this while already holding the lock, which
        // works because Java monitors are reentrant.
        synchronized (clients) {
            RemoteLogger.verbose("Clear cached clients, size: " + clients.size());
            for (Object o : clients.entrySet()) {
                ((ClientRecord) ((Map.Entry) o).getValue()).unlink();
            }
            clients.clear();
        }
    }

    /**
     * Render the current screen into the client's surface.
     */
    static boolean handleSurfaceRequest(Message message) {
        // Static, so it reads no instance state. It acts only when surfaceMode is true; a missing
        // "producer" or "displayBinder" key is just logged and returns false, so the caller goes
        // on to bitmap mode. With both keys present it returns true whatever the capture outcome.
        boolean succ = false;
        // get data
        Bundle data = message.getData();
        // check the flag
        if (data != null && data.getBoolean("surfaceMode", false)) {
            // validate arguments
            if (!data.containsKey("producer")) {
                RemoteLogger.warn("No producer");
            } else if (!data.containsKey("displayBinder")) {
                RemoteLogger.warn("No displayBinder");
            } else {
                Messenger displayMessenger = data.getParcelable("displayBinder");
                IBinder displayBinder = null;
                if (displayMessenger != null) {
                    displayBinder = displayMessenger.getBinder();
                }

                Surface producer = data.getParcelable("producer");
                boolean screenshotResult = false;
                try {
                    // A missing overload arrives as NoSuchMethodError (a LinkageError, code 8),
                    // while exceptions thrown by screenshot itself come through unwrapped.
                    // SecurityException must be caught before Exception to get code 7.
                    invokeHidden(SurfaceControl.class, "screenshot", new Class[]{IBinder.class, Surface.class, int.class, int.class}, displayBinder, producer, data.getInt("reqWidth", 0), data.getInt("reqHeight", 0));
                    screenshotResult = true;
                } catch (SecurityException e) {
                    sendError(message, 7, "SurfaceControl security error: " + e.getMessage());
                } catch (LinkageError e) {
                    sendError(message, 8, "SurfaceControl link failed: " + e.getMessage());
                } catch (Exception e) {
                    sendError(message, 9, "SurfaceControl failed: " + e.getMessage());
                } finally {
                    // The surface is released whether or not the capture succeeded, because
                    // nothing here uses it afterwards.
                    if (producer != null)
                        producer.release();
                }

                Parcel reply = null;
                try {
                    reply = Parcel.obtain();
                    // The outcome goes back as int 1 or 0 in one-way transaction code 19. On
                    // failure the client also gets the error reply sent above.
                    reply.writeInt(screenshotResult ? 1 : 0);
                    ((Messenger) message.obj).getBinder().transact(19, reply, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException ex) {
                    RemoteLogger.warn("Failed to send surface reply to client", ex);
                } catch (NullPointerException ex) {
                    RemoteLogger.warn("Pointer exception while sending surface reply", ex);
                } finally {
                    if (reply != null) {
                        reply.recycle();
                    }
                }
                succ = true;
            }
        }
        return succ;
    }

    /**
     * Produce a bitmap of the current screen.
     *
     * @return True if the message was handled.
     */
    final boolean handleBitmapRequest(Message message) {
        // Acts only when bitmapMode is true: it tries the four-int capture and then the two-int
        // one. A null result still counts as handled after sending error 9, so the SurfaceFlinger
        // path is skipped. When an exception was caught, the client gets that error and then this
        // "no bitmap" error as well.
        boolean success = false;
        // get data
        Bundle data = message.getData();
        // check the flag
        if (data != null && data.getBoolean("bitmapMode", false)) {
            int reqWidth = data.getInt("reqWidth", 0);
            int reqHeight = data.getInt("reqHeight", 0);
            Bitmap bitmap = null;

            try {
                bitmap = captureScreenshot(reqWidth, reqHeight);
                if (bitmap == null) {
                    bitmap = captureScreenshotLegacy(reqWidth, reqHeight);
                }
            } catch (SecurityException e) {
                sendError(message, 7, "SurfaceControl security error: " + e.getMessage());
            } catch (LinkageError e) {
                sendError(message, 8, "SurfaceControl link failed: " + e.getMessage());
            } catch (Exception e) {
                sendError(message, 9, "SurfaceControl failed: " + e.getMessage());
            }

            if (bitmap == null) {
                sendError(message, 9, "SurfaceControl no bitmap");
                success = true;
            } else {
                Parcel reply = null;
                try {
                    reply = Parcel.obtain();
                    // The bitmap goes to the client in one-way transaction code 18; it and the
                    // parcel are recycled in finally, so neither is usable after this block.
                    bitmap.writeToParcel(reply, 0);
                    ((Messenger) message.obj).getBinder().transact(18, reply, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException ex) {
                    RemoteLogger.warn("Failed to send bitmap to client", ex);
                } catch (NullPointerException ex) {
                    RemoteLogger.warn("Pointer exception while sending bitmap", ex);
                } finally {
                    if (bitmap != null) bitmap.recycle();
                    if (reply != null) reply.recycle();
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * A hit needs both the same binder object and the same UID; a cached binder presented with
     * another UID counts as uncached and goes through the full check again.
     */
    private boolean isCachedClient(IBinder client, int clientUID) {
        boolean cachedClient = false;
        synchronized (clients) {
            if (clients.containsKey(client)) {
                ClientRecord clientRecord = (ClientRecord) clients.get(client);
                if (clientRecord.uid == clientUID) {
                    cachedClient = true; // cached
                }
            }
        }
        return cachedClient;
    }
    
/* ********************************************************************
                         Application Framework Functions
    ********************************************************************** */
    public final void onDestroy() {
        // Shared teardown for quit and IdleQuitTask: the request queue stops first, then every
        // cached client is unlinked and dropped.
        RemoteLogger.verbose("Service onDestroy");
        requestQueue.stop();
        clearClients();
    }

    /**
     * Must be called before the first getPowerController call, because the power helper keeps the
     * context it receives when it is created.
     */
    public final void attachContext(Context context) {
        this.context = context;
    }

    public final void scheduleIdleCheck() {
        // After 20000 ms (20 s) the handler's thread runs IdleQuitTask, which quits that thread's
        // looper if no client is cached; a client authorized before then cancels the post.
        handler.postDelayed(idleQuitRunnable, 20000);
    }
}
