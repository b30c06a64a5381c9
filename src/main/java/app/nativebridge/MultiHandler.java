/*
 * Routes callbacks from several subsystems through one class. Each instance stores a kind code and
 * a target object, and each callback method casts target to the type its branch expects, so a
 * wrong kind and target pairing fails with ClassCastException only when the method runs. Methods
 * without a switch ignore kind. The largest path answers app method-channel calls: clipboard,
 * sharing, opening, printing and rasterising files, certificate checks and XML signing. It reads
 * trimmed arguments and ends each call with success, error or notImplemented. Other paths forward
 * task and camera results, run database work inside transactions, release cameras on shutdown, and
 * post gzip-compressed JSON log batches over HTTP.
 */
package app.nativebridge;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.core.content.FileProvider;

import br.com.zenvatro.two_g_pdv_android.MainActivity;

import bridge.MethodResult;
import bridge.ShutdownTask;
import bridge.StoreHolder;

import calls.MethodCall;

import callbacks.FutureFunction;
import callbacks.ValueCallback;

import camera.CameraRuntime;
import camera.ErrorInfo;
import camera.ErrorListener;
import camera.ImageProxy;
import camera.MetadataImageReader;
import camera.SurfaceProvider;
import camera.SurfaceRequest;

import camera2.CameraSession;
import camera2.DeinitCallback;
import camera2.RepeatingRequestCheck;
import camera2.ZslControl;

import cameraimpl.CameraInternal;
import cameraimpl.CameraRepository;
import cameraimpl.ImageReaderProxy;
import cameraimpl.OnImageAvailableListener;

import cct.CctBackend;
import cct.HttpResponse;

import channels.MethodCallHandler;
import channels.Reply;

import collections.Maps;

import components.ComponentFactory;

import concurrent.Completer;
import concurrent.ResolvableFuture;
import concurrent.Resolver;
import concurrent.SafeFuture;

import container.ComponentContainer;

import encoders.DataEncoder;

import encoding.EncodingException;

import files.FileCopy;

import functions.StoreFunction;

import futureutil.AsyncFunction;
import futureutil.ImmediateFuture;

import io.flutter.view.TextureRegistry;

import json.EncoderConfig;
import json.JsonEncoderContext;

import keyboard.KeyEventResponder;

import listenable.ListenableFuture;

import logmodel.BatchedLogRequest;
import logmodel.LogResponse;

import persistence.EventStore;

import plugin.ReplyTask;
import plugin.ResultDetails;
import plugin.ResultInfo;

import printing.PdfPrintAdapter;

import resources.ClosableHandle;

import results.ErrorCallback;

import runnables.CameraReleaseTask;

import runtime.TransportContext;

import services.BindRequest;
import services.WakeLockHolder;
import services.WorkInitializer;

import sync.CriticalSection;

import tasks.OnCompleteListener;
import tasks.OnFailureListener;
import tasks.OnSuccessListener;
import tasks.Task;

import text.Strings;

import textures.ProducerCallback;

import transport.TransportWork;

import tuples.Pair;

import util.CameraExecutors;
import util.CameraLogger;
import util.TransportLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each interface method below assumes target was built for its branch, and none of them checks the
 * type before casting.
 */
public final class MultiHandler implements SurfaceProvider, OnCompleteListener, OnSuccessListener, OnFailureListener, MethodCallHandler, Resolver, OnImageAvailableListener, AsyncFunction, CriticalSection, ErrorListener, ComponentFactory, Reply {
   // Selects which of the merged behaviours this instance performs.
   public final int kind;
   /**
    * This is the receiver of every callback, and its runtime type must match the branch chosen by
    * kind.
    */
   public final Object target;

   public MultiHandler(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   /**
    * Only kind and target are kept, and the middle argument is discarded.
    */
   public MultiHandler(int kind, Object unused, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public ListenableFuture apply(Object value) {
      // The call is delegated to the wrapped FutureFunction and its return value is cast, so the
      // function must produce a ListenableFuture or this throws ClassCastException.
      return (ListenableFuture)((FutureFunction)this.target).invoke(value);
   }

   @Override
   public void attachSurface(SurfaceRequest request) {
      // The producer is resized to the requested resolution before getSurface is called, so the
      // surface handed over is fetched after the size change. A new single-thread executor is
      // created for every request to deliver the surface result.
      TextureRegistry.SurfaceProducer producer = (TextureRegistry.SurfaceProducer)this.target;
      producer.setCallback(new ProducerCallback(7, request));
      Size resolution = request.resolution;
      producer.setSize(resolution.getWidth(), resolution.getHeight());
      Surface surface = producer.getSurface();
      request.provideSurface(surface, Executors.newSingleThreadExecutor(), new SurfaceResultListener(0, surface));
   }

   @Override
   public void dispatch(Object value) {
      // Kind 1 passes the value to a ValueCallback, and every other kind treats target as a
      // ResultForwarder.
      switch(this.kind) {
      case 1:
         ((ValueCallback)this.target).accept(value);
         break;
      default:
         ((ResultForwarder)this.target).forward(value);
      }

   }

   @Override
   public Object getValue(ComponentContainer container) {
      // The container is ignored and the instance given at construction is returned, so every
      // lookup gets the same object.
      return this.target;
   }

   @Override
   public void handleKeyEvent(Object reply) {
      // Here target is another MultiHandler whose own target is the KeyEventResponder, so the
      // responder is unwrapped in two steps.
      MultiHandler owner = (MultiHandler)this.target;
      // A null reply, or one whose handled field cannot be read, counts as not handled. A JSON
      // error is logged, not thrown, so the responder is still notified; for example,
      // {"handled":true} reports true.
      boolean handled = false;
      if(reply != null) {
         try {
            handled = ((JSONObject)reply).getBoolean("handled");
         } catch (JSONException e) {
            Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
         }
      }

      ((KeyEventResponder)owner.target).onKeyEventHandled(handled);
   }

   @Override
   public void handleMethodCall(MethodCall call, MethodResult result) throws IOException {
      MainActivity activity = (MainActivity)this.target;
      // Every call reads text, trimmed, with a missing argument treated as empty. Only copyText,
      // shareText and shareFile use it.
      String rawText = (String)call.argument("text");
      String text = Strings.trim(rawText == null ? "" : rawText).toString();
      String method = call.method;
      switch(method) {
      case "copyText": {
         ClipboardManager clipboard = (ClipboardManager)activity.getSystemService("clipboard");
         clipboard.setPrimaryClip(ClipData.newPlainText("Acme Store", text));
         result.success(null);
         return;
      }
      case "shareText": {
         Intent intent = new Intent("android.intent.action.SEND");
         intent.setType("text/plain");
         intent.putExtra("android.intent.extra.TEXT", text);
         // Success is reported as soon as the chooser is started, not when the user finishes
         // sharing.
         activity.startActivity(Intent.createChooser(intent, "Compartilhar"));
         result.success(null);
         return;
      }
      case "shareFile": {
         String rawPath = (String)call.argument("path");
         String path = Strings.trim(rawPath == null ? "" : rawPath).toString();
         String rawMimeType = (String)call.argument("mimeType");
         // A null mimeType falls back to octet-stream here, and one that trims to empty falls back
         // later at setType. For example, "  " becomes "" and then application/octet-stream.
         String mimeType = Strings.trim(rawMimeType == null ? "application/octet-stream" : rawMimeType).toString();
         File file = new File(path);
         if(!file.exists()) {
            result.error("ARQUIVO_NAO_ENCONTRADO", "Arquivo de backup nao encontrado.", null);
            return;
         }

         // The file is copied into the cache directory under its own name, and the copy, not the
         // original, is exposed through FileProvider. The authority is the package name with a
         // .fileprovider suffix.
         File cachedFile = new File(activity.getCacheDir(), file.getName());
         FileCopy.copy(file, cachedFile);
         Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", cachedFile);
         Intent intent = new Intent("android.intent.action.SEND");
         intent.setType(mimeType.length() == 0 ? "application/octet-stream" : mimeType);
         intent.putExtra("android.intent.extra.STREAM", uri);
         // Caption text is attached only when it is non-empty after trimming.
         if(text.length() > 0) {
            intent.putExtra("android.intent.extra.TEXT", text);
         }

         // This flag grants the receiving app read access to the content URI. Without it the
         // receiver cannot open the shared stream.
         intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         activity.startActivity(Intent.createChooser(intent, "Compartilhar arquivo"));
         result.success(null);
         return;
      }
      case "openFile": {
         String rawPath = (String)call.argument("path");
         String path = Strings.trim(rawPath == null ? "" : rawPath).toString();
         String rawMimeType = (String)call.argument("mimeType");
         String mimeType = Strings.trim(rawMimeType == null ? "application/octet-stream" : rawMimeType).toString();
         File file = new File(path);
         if(!file.exists()) {
            result.error("ARQUIVO_NAO_ENCONTRADO", "Arquivo nao encontrado.", null);
            return;
         }

         File cachedFile = new File(activity.getCacheDir(), file.getName());
         FileCopy.copy(file, cachedFile);
         Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", cachedFile);
         Intent intent = new Intent("android.intent.action.VIEW");
         intent.setDataAndType(uri, mimeType.length() == 0 ? "application/octet-stream" : mimeType);
         intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

         try {
            // A missing handler app is caught here and returned as an error code instead of
            // propagating to the caller.
            activity.startActivity(Intent.createChooser(intent, "Abrir arquivo"));
            result.success(null);
         } catch (ActivityNotFoundException e) {
            result.error("SEM_APLICATIVO", "Nenhum aplicativo encontrado para abrir o arquivo.", null);
         }
         return;
      }
      case "printPdf": {
         String rawPath = (String)call.argument("path");
         String path = Strings.trim(rawPath == null ? "" : rawPath).toString();
         String rawTitle = (String)call.argument("title");
         // The title defaults to a fixed name both when the argument is missing and when it trims
         // to empty.
         String title = "Documento";
         String trimmedTitle = Strings.trim(rawTitle == null ? "Documento" : rawTitle).toString();
         if(trimmedTitle.length() != 0) {
            title = trimmedTitle;
         }

         File file = new File(path);
         if(!file.exists()) {
            result.error("ARQUIVO_NAO_ENCONTRADO", "Arquivo nao encontrado.", null);
            return;
         }

         try {
            PrintManager printManager = (PrintManager)activity.getSystemService("print");
            // The job goes to the system print service with default attributes, and success is
            // reported once print returns. Any exception becomes an error carrying its message or
            // a fixed fallback.
            printManager.print(title, new PdfPrintAdapter(file, title), (new PrintAttributes.Builder()).build());
            result.success(null);
         } catch (Exception e) {
            String message = e.getMessage();
            result.error("IMPRESSAO_FALHOU", message == null ? "Nao foi possivel imprimir o PDF." : message, null);
         }
         return;
      }
      case "validatePfx":
         try {
            String rawPfx = (String)call.argument("pfxBase64");
            String pfxBase64 = rawPfx == null ? "" : rawPfx;
            String rawPassword = (String)call.argument("password");
            String password = rawPassword == null ? "" : rawPassword;
            // Six fixed entries go into the result map: ok, subject, issuer, serial, and the two
            // validity bounds.
            Pair[] entries = new Pair[6];
            // Any failure decoding or unlocking the PKCS#12 data goes to the catch below and is
            // reported with the exception message.
            X509Certificate certificate = MainActivity.loadPkcs12Credential(pfxBase64, password).certificate;
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Validity dates use the yyyy-MM-dd HH:mm:ss pattern in the Sao Paulo zone, with a US
            // locale so digits and formatting do not depend on the device.
            format.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
            entries[0] = new Pair("ok", Boolean.TRUE);
            entries[1] = new Pair("subject", certificate.getSubjectX500Principal().getName());
            entries[2] = new Pair("issuer", certificate.getIssuerX500Principal().getName());
            // The serial is written in base 16 and upper case, so a serial of 255 becomes FF.
            entries[3] = new Pair("serial", certificate.getSerialNumber().toString(16).toUpperCase(Locale.US));
            entries[4] = new Pair("valid_from", format.format(certificate.getNotBefore()));
            entries[5] = new Pair("valid_until", format.format(certificate.getNotAfter()));
            result.success(Maps.mapOf(entries));
         } catch (Exception e) {
            String message = e.getMessage();
            result.error("CERTIFICADO_INVALIDO", message == null ? "Nao foi possivel validar o certificado." : message, null);
         }
         return;
      case "signXml":
         try {
            String rawXml = (String)call.argument("xml");
            String xml = rawXml == null ? "" : rawXml;
            String rawPfx = (String)call.argument("pfxBase64");
            String pfxBase64 = rawPfx == null ? "" : rawPfx;
            String rawPassword = (String)call.argument("password");
            String password = rawPassword == null ? "" : rawPassword;
            String rawReferenceId = (String)call.argument("referenceId");
            // Missing arguments become empty strings before signing, and the signed output is
            // returned as is. Any exception becomes an error with its message or a fallback.
            result.success(activity.signXmlDocument(xml, pfxBase64, password, rawReferenceId == null ? "" : rawReferenceId));
         } catch (Exception e) {
            String message = e.getMessage();
            result.error("ASSINATURA_FISCAL_FALHOU", message == null ? "Nao foi possivel assinar o XML." : message, null);
         }
         return;
      case "appVersion":
         try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            // The result is versionName, a plus sign, then the version code, so a null versionName
            // with code 5 gives 0.0.0+5. The long version code is used on API 28 and later, and
            // the int field is used before that.
            result.success((versionName == null ? "0.0.0" : versionName) + "+" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode));
         } catch (Exception e) {
            result.error("VERSAO_INDISPONIVEL", "Nao foi possivel identificar a versao instalada.", null);
         }
         return;
      case "renderPdfPages": {
         String rawPath = (String)call.argument("path");
         String path = Strings.trim(rawPath == null ? "" : rawPath).toString();
         File file = new File(path);
         if(!file.exists()) {
            result.error("ARQUIVO_NAO_ENCONTRADO", "Arquivo nao encontrado.", null);
            return;
         }

         try {
            // Each page becomes one PNG byte array, in page order, and the whole list is sent at
            // once, so memory use grows with the page count.
            ArrayList<byte[]> pages = new ArrayList<>();
            // try-with-resources closes the descriptor and the renderer even when rendering fails.
            // Any exception, such as an unreadable PDF, becomes one generic error.
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
               int pageCount = renderer.getPageCount();
               for(int index = 0; index < pageCount; index++) {
                  try (PdfRenderer.Page page = renderer.openPage(index)) {
                     // Pages are rendered 900 pixels wide, keeping their aspect ratio.
                     float width = 900;
                     // The height scales by 900 divided by the page width, so a 600 by 800 page
                     // gives a 900 by 1200 bitmap. The float division keeps the ratio before the
                     // result is truncated to int.
                     Bitmap bitmap = Bitmap.createBitmap(900, (int)(width / page.getWidth() * page.getHeight()), Bitmap.Config.ARGB_8888);
                     // The bitmap starts fully transparent. Filling it with opaque white keeps
                     // PDFs without a background from turning into transparent PNGs.
                     new Canvas(bitmap).drawColor(Color.WHITE);
                     page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                     ByteArrayOutputStream stream = new ByteArrayOutputStream();
                     bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                     pages.add(stream.toByteArray());
                     // The pixels are freed right after the PNG bytes are taken, since a new
                     // bitmap is created for each page.
                     bitmap.recycle();
                  }
               }
            }

            result.success(pages);
         } catch (Exception e) {
            result.error("PDF_NAO_ABRIU", "Nao foi possivel abrir o PDF.", null);
         }
         return;
      }
      default:
         break;
      }

      // Only the default branch reaches this, because every named case returns.
      result.notImplemented();
   }

   @Override
   public Object runTransaction() {
      switch(this.kind) {
      case 16: {
         // Kind 16 clears dropped-event rows and stamps the last metrics upload time from the
         // store's clock in one transaction, so both statements apply or neither does.
         EventStore store = ((StoreHolder)this.target).store;
         SQLiteDatabase database = store.getDatabase();
         database.beginTransaction();

         try {
            database.compileStatement("DELETE FROM log_event_dropped").execute();
            database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime()).execute();
            // If either statement throws, this line is skipped and endTransaction rolls both back.
            database.setTransactionSuccessful();
         } finally {
            database.endTransaction();
         }

         return null;
      }
      default: {
         // Any other kind reads the transport contexts from the store inside a transaction and
         // schedules each one through the initializer's scheduler.
         WorkInitializer initializer = (WorkInitializer)this.target;
         for(TransportContext context : (Iterable<TransportContext>)initializer.store.inTransaction(new StoreFunction(27))) {
            initializer.scheduler.schedule(context, 1, false);
         }

         return null;
      }
      }
   }

   @Override
   public void onFailure(ErrorInfo error) {
      ((ErrorListener)this.target).onFailure(error);
   }

   @Override
   public void onImageAvailable(ImageReaderProxy reader) {
      switch(this.kind) {
      case 14: {
         ZslControl zslControl = (ZslControl)this.target;

         try {
            // Kind 14 takes the latest available image and enqueues it in the ring buffer. A null
            // means no frame is ready and is skipped, and an IllegalStateException is logged
            // instead of propagated.
            ImageProxy image = reader.acquireLatestImage();
            if(image != null) {
               zslControl.imageRingBuffer.enqueue(image);
            }
         } catch (IllegalStateException e) {
            CameraLogger.error("ZslControlImpl", "Failed to acquire latest image IllegalStateException = " + e.getMessage());
         }
         break;
      }
      default: {
         MetadataImageReader imageReader = (MetadataImageReader)this.target;
         // The pending count is raised under the reader's lock before imageIncoming runs, so the
         // count already includes this image when it is handled.
         synchronized(imageReader.lock) {
            imageReader.pendingImageCount++;
         }

         imageReader.imageIncoming(reader);
      }
      }

   }

   @Override
   public Object attachCompleter(Completer completer) {
      switch(this.kind) {
      case 12: {
         CameraSession session = (CameraSession)this.target;

         try {
            // Kind 12 runs the repeating-request check on the session executor, which settles the
            // completer later. If that executor has shut down, the completer fails at once instead
            // of staying pending.
            session.executor.execute(new RepeatingRequestCheck(session, completer, 0));
         } catch (RejectedExecutionException e) {
            completer.setException(new RuntimeException("Unable to check if repeating request is available. Camera executor shut down."));
         }

         return "isRepeatingRequestAvailable";
      }
      default: {
         CameraRuntime runtime = (CameraRuntime)this.target;
         // The shutdown listener is notified first, then the repository releases its cameras, and
         // the outer completer is settled only after the deinit future finishes.
         runtime.shutdownListener.onShutdown();
         CameraRepository repository = runtime.cameraRepository;
         ListenableFuture deinitFuture;
         synchronized(repository.lock) {
            // With no cameras, a stored deinit future is reused, or an already-finished null
            // future is used if none is stored. With cameras, a deinit future is created only if
            // none exists and is then stored for later calls.
            boolean empty = repository.cameras.isEmpty();
            deinitFuture = repository.deinitFuture;
            if(empty) {
               if(deinitFuture == null) {
                  deinitFuture = ImmediateFuture.NULL_FUTURE;
               }
            } else {
               if(deinitFuture == null) {
                  // The completer is tied to the new SafeFuture before it is stored on the
                  // repository, so completing repository.deinitCompleter settles the future that
                  // callers listen to.
                  Completer deinitCompleter = new Completer();
                  deinitCompleter.cancellationFuture = new ResolvableFuture();
                  SafeFuture safeFuture = new SafeFuture(deinitCompleter);
                  deinitFuture = safeFuture;
                  deinitCompleter.future = safeFuture;
                  // The callback class is the tag until the resolver supplies its own.
                  deinitCompleter.tag = DeinitCallback.class;

                  try {
                     synchronized(repository.lock) {
                        repository.deinitCompleter = deinitCompleter;
                     }

                     deinitCompleter.tag = "CameraRepository-deinit";
                  } catch (Exception e) {
                     // If storing the completer throws, the future fails with that exception
                     // instead of staying pending.
                     safeFuture.setException(e);
                  }

                  repository.deinitFuture = safeFuture;
               }

               // Cameras are moved into releasingCameras before release starts, and each release
               // future gets a CameraReleaseTask listener on the direct executor.
               repository.releasingCameras.addAll(repository.cameras.values());
               for(CameraInternal camera : repository.cameras.values()) {
                  camera.release().addListener(new CameraReleaseTask(7, repository, camera), CameraExecutors.directExecutor());
               }

               // Because the map is cleared here, a later call finds no cameras, takes the empty
               // branch, and reuses the stored deinit future.
               repository.cameras.clear();
            }
         }

         // ShutdownTask receives the outer completer and runs on the camera executor after deinit
         // completes.
         deinitFuture.addListener(new ShutdownTask(26, runtime, completer), runtime.cameraExecutor);
         return "CameraX shutdownInternal";
      }
      }
   }

   @Override
   public void onTaskComplete(Task task) {
      // message stays null unless the default branch sees a failed task that has an exception.
      String message = null;
      Object value = this.target;
      switch(this.kind) {
      case 4: {
         // Kinds 4, 9, 10 and 11 ignore the task outcome and only run a completion step on target:
         // they close a handle, complete a wakeful intent, resolve a bind completion with null, or
         // cancel a scheduled future without interrupting it.
         ClosableHandle handle = (ClosableHandle)value;
         handle.close();
         break;
      }
      case 9:
         WakeLockHolder.completeWakefulIntent((Intent)value);
         break;
      case 10:
         ((BindRequest)value).completion.trySetResult(null);
         break;
      case 11:
         ((ScheduledFuture)value).cancel(false);
         break;
      case 23: {
         // Kind 23 replies with null placed first, whatever replyTask.kind is, and passes failures
         // to replyTask.fail with the task's exception.
         ReplyTask replyTask = (ReplyTask)value;
         if(task.isSuccessful()) {
            switch(replyTask.kind) {
            case 0: {
               ArrayList wrapped = replyTask.wrapped;
               // Inserting at index 0 puts the result ahead of any existing entries, so a list
               // holding a becomes null, a.
               wrapped.add(0, null);
               replyTask.callback.reply(wrapped);
               break;
            }
            case 1: {
               ArrayList wrapped = replyTask.wrapped;
               wrapped.add(0, null);
               replyTask.callback.reply(wrapped);
               break;
            }
            default: {
               ArrayList wrapped = replyTask.wrapped;
               wrapped.add(0, null);
               replyTask.callback.reply(wrapped);
               break;
            }
            }
         } else {
            replyTask.fail(task.getException());
         }
         break;
      }
      case 24: {
         // Kind 24 places the task result first and casts it by replyTask.kind: 3 as
         // ResultDetails, 4 as List, and any other as ResultInfo. A result of another type throws
         // ClassCastException.
         ReplyTask replyTask = (ReplyTask)value;
         if(task.isSuccessful()) {
            Object taskResult = task.getResult();
            switch(replyTask.kind) {
            case 3: {
               ResultDetails details = (ResultDetails)taskResult;
               ArrayList wrapped = replyTask.wrapped;
               wrapped.add(0, details);
               replyTask.callback.reply(wrapped);
               break;
            }
            case 4: {
               List list = (List)taskResult;
               ArrayList wrapped = replyTask.wrapped;
               wrapped.add(0, list);
               replyTask.callback.reply(wrapped);
               break;
            }
            default: {
               ResultInfo info = (ResultInfo)taskResult;
               ArrayList wrapped = replyTask.wrapped;
               wrapped.add(0, info);
               replyTask.callback.reply(wrapped);
               break;
            }
            }
         } else {
            replyTask.fail(task.getException());
         }
         break;
      }
      default: {
         // Any other kind reports to a method-channel result. Success carries the task result, and
         // failure sends an error with a fixed plugin code, the exception message, and a details
         // map whose code is unknown.
         MethodResult result = (MethodResult)value;
         if(task.isSuccessful()) {
            result.success(task.getResult());
         } else {
            Throwable e = task.getException();
            if(e != null) {
               message = e.getMessage();
            }

            HashMap<String, Object> details = new HashMap<>();
            details.put("code", "unknown");
            if(e != null) {
               details.put("message", e.getMessage());
            } else {
               // With no exception the top-level message stays null, while the details map still
               // carries a fallback text.
               details.put("message", "An unknown error has occurred.");
            }

            result.error("firebase_messaging", message, details);
         }
      }
      }

   }

   @Override
   public void onTaskFailure(Exception e) {
      // The localized message is preferred, and toString is used when it is null, so the callback
      // does not get a null from a missing message.
      ErrorCallback callback = (ErrorCallback)this.target;
      String localizedMessage = e.getLocalizedMessage();
      callback.onError(localizedMessage == null ? e.toString() : localizedMessage);
   }

   /**
    * One JSON batch is posted gzip-compressed and the outcome is turned into an HttpResponse.
    * Connection failures map to 500 and encoding or write failures map to 400. Redirects carry
    * their Location URL, 200 carries the server's next-request wait, and other codes are returned
    * as they are.
    */
   public HttpResponse sendRequest(TransportWork request) throws IOException {
      CctBackend backend = (CctBackend)this.target;
      URL url = request.url;
      String tag = TransportLog.tagFor("CctTransportBackend");
      // The URL is logged only when info logging is enabled for the tag.
      if(Log.isLoggable(tag, Log.INFO)) {
         Log.i(tag, String.format("Making request to: %s", url));
      }

      HttpURLConnection connection = (HttpURLConnection)url.openConnection();
      // The connect timeout is fixed at 30 seconds and the read timeout comes from the backend.
      // Redirects are not followed automatically, so 301, 302 and 307 reach the caller with their
      // Location.
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(backend.readTimeout);
      connection.setDoOutput(true);
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/");
      // Content-Encoding gzip matches the GZIPOutputStream below, and Accept-Encoding lets the
      // server compress its reply.
      connection.setRequestProperty("Content-Encoding", "gzip");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept-Encoding", "gzip");
      String apiKey = request.apiKey;
      // The API key header is sent only when the request has a key.
      if(apiKey != null) {
         connection.setRequestProperty("X-Goog-Api-Key", apiKey);
      }

      // try-with-resources closes the gzip stream first, which writes its trailer, and then the
      // connection stream. This happens before the response code is read, so the whole body has
      // been sent.
      try (OutputStream outputStream = connection.getOutputStream();
           OutputStream stream = new GZIPOutputStream(outputStream)) {
         DataEncoder dataEncoder = backend.dataEncoder;
         BatchedLogRequest body = request.body;
         BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
         EncoderConfig config = dataEncoder.config;
         // The context is built from the encoder config, so the registered object and value
         // encoders, the fallback encoder and the null-skipping setting all apply to the body.
         JsonEncoderContext context = new JsonEncoderContext(writer, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNullValues);
         context.add(body);
         context.finish();
         // Flushing pushes buffered JSON text down into the gzip stream before that stream is
         // closed.
         context.jsonWriter.flush();
      } catch (ConnectException | UnknownHostException e) {
         TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e);
         return new HttpResponse(500, null, 0L);
      } catch (EncodingException | IOException e) {
         TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e);
         return new HttpResponse(400, null, 0L);
      }

      int responseCode = connection.getResponseCode();
      String statusTag = TransportLog.tagFor("CctTransportBackend");
      if(Log.isLoggable(statusTag, Log.INFO)) {
         Log.i(statusTag, String.format("Status Code: %d", responseCode));
      }

      TransportLog.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"));
      TransportLog.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"));
      // Any code other than a redirect or 200 is returned with no redirect URL and zero wait; for
      // example, 503 gives HttpResponse(503, null, 0).
      if(responseCode != 302 && responseCode != 301 && responseCode != 307) {
         if(responseCode != 200) {
            return new HttpResponse(responseCode, null, 0L);
         }

         try (InputStream inputStream = connection.getInputStream();
              InputStream stream = "gzip".equals(connection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream) : inputStream) {
            // Only nextRequestWaitMillis is kept from the parsed reply.
            long nextRequestWaitMillis = LogResponse.fromJson(new BufferedReader(new InputStreamReader(stream))).nextRequestWaitMillis;
            return new HttpResponse(responseCode, null, nextRequestWaitMillis);
         }
      }

      // For 301, 302 and 307 the Location header becomes the redirect URL. A missing header makes
      // the URL constructor throw MalformedURLException out of this method.
      String location = connection.getHeaderField("Location");
      return new HttpResponse(responseCode, new URL(location), 0L);
   }
}
