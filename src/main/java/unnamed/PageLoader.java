/*
 * A worker thread that fetches one HTTP resource at a time and delivers it to a BrowserPage. Pages
 * go through HtmlParser, PageParser and ResourceCache, images go to onImageLoaded, and failures
 * are shown as a generated error card. startLoad stores a request and wakes run, which keeps
 * fetching while pending is non-null. Redirects and retries work by putting a new or the same
 * request back into pending. The connection, streams and contentType belong to the current attempt
 * and are closed after each one. An auto-detected network mode is stored in
 * BrowserCanvas.networkMode and written to the record store.
 */
package unnamed;

import com.jalrenex.SSC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

// 文件下载器 
public final class PageLoader extends Thread {
  /**
   * The request given to startLoad. Its persistent, hidden and readOnly flags steer handling, and
   * redirects and retries copy them.
   */
  private ResourceData origin = null;
  /**
   * The next request run will fetch. Setting it to null ends the inner loop after the current
   * attempt.
   */
  private ResourceData pending = null;
  boolean idle = true;
  /**
   * Starts true so that the first pass of run skips wait. run then clears it, so later passes wait
   * until startLoad calls notify.
   */
  boolean signaled = true;
  private String contentType = null;
  private HttpConnection connection = null;
  private InputStream inputStream = null;
  private OutputStream outputStream = null;
  /**
   * Cleared by cancel. While it is false, run drops pending and several branches skip page and UI
   * updates.
   */
  private boolean active = true;
  /**
   * Allows one retry of the same request per startLoad. Set to false by the Server-header and
   * text-content checks.
   */
  private boolean firstTry = true;
  /**
   * Allows one switch from proxy to direct connection after an exception in automatic mode.
   */
  private boolean proxyFallback = true;
  private boolean useProxy = true;
  /**
   * List handed to StringUtil.contains with the response Content-Type. When it does not match, a
   * non-persistent request opens CallLinkForm instead of rendering.
   */
  private static final String[] textContentTypes = {"wap", "8", "html", "txt", "xml"};
  BrowserPage screen = null;
  boolean running = true;
  private static String urlSuffix = "";

  /**
   * The whole loop holds this object's monitor, which is released only inside wait. The
   * synchronized startLoad therefore blocks until run has finished its current work, including the
   * 500 ms sleeps.
   */
  public final synchronized void run() {
    while (running) {
      try {
        active = true;
        idle = true;
        // Waits only when no start signal is pending. An interrupt or other exception is swallowed
        // and the loop carries on.
        if (!signaled) {
          wait();
        }
      } catch (Exception e) {
      }

      idle = false;
      signaled = false;

      while (pending != null) {
        ResourceData nextRequest = pending;
        PageLoader loader = this;

        // After cancel, dropping pending ends the inner loop without any network call.
        if (!active) {
          loader.pending = null;
        }
        else {
          // Mode 0 keeps the current useProxy choice, which may later flip on failure. Modes 1 and
          // 2 force proxy or direct connection. Status text is set only for non-persistent
          // requests.
          if (BrowserCanvas.networkMode == 0) {
            if (!loader.origin.persistent) {
              loader.screen.statusText = "Automatic network selection";
            }
          } else if (BrowserCanvas.networkMode == 1) {
            if (!loader.origin.persistent) {
              loader.screen.statusText = "Use a proxy";
            }
            loader.useProxy = true;
            urlSuffix = "";
          } else if (BrowserCanvas.networkMode == 2) {
            if (!loader.origin.persistent) {
              loader.screen.statusText = "Direct Connect Network";
            }
            loader.useProxy = false;
            urlSuffix = "";
          }

          String requestName = nextRequest.url;

          // breaking out of this block skips the rest of the request; the connection is still closed
          handled: {
          try {
            if (nextRequest != null && requestName != null && requestName.trim().length() > 0) {
              String requestMethod = nextRequest.method;
              byte[] requestPost = nextRequest.data;
              String requestURL = requestName;
              String host = null;

              String port = null;

              if (requestURL.toLowerCase().startsWith("http://")) {
                requestURL = requestURL.substring(7);
              }

              int uriIndex = -1;
              String uri = "";

              uriIndex = requestURL.indexOf('/');
              if (uriIndex > 0) {
                uri = requestURL.substring(uriIndex);
                host = requestURL.substring(0, uriIndex);
              }
              else {
                host = requestURL;
              }

              int portIndex = host.indexOf(':');
              if (portIndex >= 0) {
                port = host.substring(portIndex + 1);
                host = host.substring(0, portIndex);
              }
              if (port == null) {
                port = "80";
              }

              String connectUrl;
              // Through the proxy, only the path is sent to the proxy address, which is taken from
              // the cmwap.proxy property or a built-in default. The real host and port go in
              // X-Online-Host. A direct connection uses the full original URL.
              if (loader.useProxy) {
                connectUrl = new StringBuffer().append("http://").append(System.getProperty("cmwap.proxy", "10.0.0.172:80")).append(uri).toString();
              } else {
                connectUrl = requestName;
              }

              // POST opens read-write and declares a form-encoded body. A null body gives a
              // declared length of 0, and no body is written later.
              if (requestMethod.equals("POST")) {
                loader.connection = (HttpConnection)Connector.open(new StringBuffer().append(connectUrl).append(urlSuffix).toString(), Connector.READ_WRITE, true);

                loader.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                loader.connection.setRequestProperty("Content-Length", Integer.toString(requestPost != null ? requestPost.length : 0));
              }
              else {
                loader.connection = (HttpConnection)Connector.open(new StringBuffer().append(connectUrl).append(urlSuffix).toString(), Connector.READ, true);
              }

              CookieStore.applyCookies(loader.connection);

              loader.connection.setRequestMethod(requestMethod);
              if (loader.useProxy) {
                loader.connection.setRequestProperty("X-Online-Host", new StringBuffer().append(host).append(':').append(port).toString());
              }

              loader.connection.setRequestProperty("Accept", "text/vnd.wap.wml,*/*");
              loader.connection.setRequestProperty("Accept-Encoding", "gzip;q=1.0, identity;q=0.8");

              // Every request sends the page's home URL as Referer, not the URL of the page that
              // linked to it.
              loader.connection.setRequestProperty("Referer", loader.screen.getHomeUrl());

              int responseCode;

              if ("POST".equals(requestMethod) && 
                (requestPost != null)) {
                // Below 1000 bytes the status shows the exact count; otherwise it shows whole kB.
                // For example, 640 bytes shows "640Byte" and 2500 bytes shows "2 kB".
                int postSize = requestPost.length / 1000;
                if (postSize == 0)
                  loader.screen.statusText = new StringBuffer().append('发').append(requestPost.length % 1000).append("Byte").toString();
                else {
                  loader.screen.statusText = new StringBuffer().append('发').append(requestPost.length / 1000).append(" kB").toString();
                }

                loader.outputStream = loader.connection.openOutputStream();
                loader.outputStream.write(requestPost);

                BrowserCanvas.directFlow += (requestPost.length + BrowserCanvas.overheadBytes);
                loader.outputStream.close();
              }

              // Reading the response code sends the request. Codes other than 200 and the redirect
              // codes drop to the error message below.
              switch (responseCode = loader.connection.getResponseCode()) {
              case 301:
              case 302:
              case 303:
              case 304:
              case 307:
                String redirectUrl = loader.connection.getHeaderField("Location");
                loader.pending = null;
                // A redirect is followed only when Location is present and differs from the
                // requested URL. Otherwise the switch breaks and the code is reported as an error.
                if (redirectUrl != null && !redirectUrl.equals(requestName)) {
                  loader.screen.statusText = "Automatic steering";
                  int queryIndex;
                  // A relative Location is resolved against the root of the requested URL and the
                  // base of that URL with its query removed. The follow-up is always a GET with no
                  // body.
                  String baseUrl = StringUtil.getRoot(requestName);
                  String currentUrl;
                  if ((queryIndex = requestName.indexOf('?')) != -1)
                    currentUrl = requestName.substring(0, queryIndex);
                  else {
                    currentUrl = requestName;
                  }
                  currentUrl = StringUtil.getBase(currentUrl);
                  redirectUrl = PageParser.resolveUrl(redirectUrl, baseUrl, currentUrl);
                  loader.pending = new ResourceData(redirectUrl, "GET", null, loader.origin.hidden, loader.origin.readOnly, loader.origin.persistent);
                  // Leaving the block skips the error message and shutdown. The finally clause
                  // still closes this connection before the loop fetches pending.
                  break handled;
                }
                break;
              case 200:
                // In automatic mode, the first 200 response fixes networkMode to whichever path
                // just worked and saves it.
                if (BrowserCanvas.networkMode == 0) {
                  if (responseCode > 150) {
                    if (loader.useProxy)
                      BrowserCanvas.networkMode = 1;
                    else {
                      BrowserCanvas.networkMode = 2;
                    }
                    saveNetworkMode(BrowserCanvas.networkMode);
                  }
                }

                // On the first attempt, a Server header containing "WebLogic" makes the loader
                // fetch the same request once more.
                if (loader.firstTry) {
                  String server = loader.connection.getHeaderField("Server");
                  if ((server != null) && (server.indexOf("WebLogic") >= 0)) {
                    loader.firstTry = false;
                    loader.screen.statusText = "Shift operator";
                    loader.pending = nextRequest;
                    break handled;
                  }
                }

                String refresh = loader.connection.getHeaderField("Refresh");
                if (refresh != null) {
                  int eqIndex;
                  int semicolonIndex = refresh.indexOf(';');
                  if ((semicolonIndex > 0) && ((eqIndex = refresh.indexOf("=")) > 0)) {
                    try {
                      // A header such as "5;url=/next" sets redirectTicks to 10, twice the number
                      // before ';', and the redirect URL to everything after the first '='. A
                      // value that does not parse is ignored.
                      loader.screen.redirectTicks = (Integer.parseInt(refresh.substring(0, semicolonIndex)) << 1);
                      loader.screen.pendingRedirectUrl = refresh.substring(eqIndex + 1, refresh.length());
                    }
                    catch (Exception e) {
                    }
                  }
                }

                loader.contentType = loader.connection.getHeaderField("Content-Type");
                // From here on contentType is lowercase and never null, so the substring tests
                // below cannot throw.
                loader.contentType = loader.contentType == null ? "" : loader.contentType.toLowerCase();

                // A persistent request whose first response is text or WML content is retried once
                // with the same request.
                if ((loader.origin.persistent) && (loader.firstTry)) {
                  if ((loader.contentType.indexOf("text") >= 0) || (loader.contentType.indexOf("wml") >= 0)) {
                    loader.firstTry = false;
                    loader.screen.statusText = "Shift operator";
                    loader.pending = nextRequest;
                    break handled;
                  }
                }

                // Non-page content for a normal request goes to CallLinkForm and loading stops,
                // with no error card.
                if ((!StringUtil.contains(textContentTypes, loader.contentType)) && (!loader.origin.persistent)) {
                  loader.pending = null;
                  if (loader.active) {
                    CallLinkForm form = new CallLinkForm(loader.contentType, requestName);
                    SSC.display.setCurrent(form);
                    loader.screen.stopLoading();
                  }
                  break handled;
                }

                // A missing or unparsable Content-Length leaves -1 and does not change the status.
                // -1 passes the size check below, so bodies of unknown length are still read.
                int contentLength = -1;
                try {
                  String lengthValue = loader.connection.getHeaderField("Content-Length");
                  contentLength = Integer.parseInt(lengthValue);
                  int kbValue = contentLength / 1000;
                  if (kbValue == 0)
                    loader.screen.statusText = new StringBuffer().append('收').append(contentLength % 1000).append("Byte").toString();
                  else {
                    loader.screen.statusText = new StringBuffer().append('收').append(contentLength / 1000).append(" kB").toString();
                  }
                }
                catch (Exception exception)
                {
                  contentLength = -1;
                }

                CookieStore.captureCookies(loader.connection);

                loader.inputStream = loader.connection.openInputStream();
                // Lengths over 80000 or exactly 0 are rejected. Persistent requests get a one-byte
                // placeholder and a notice, and pages get an error card.
                if ((contentLength > 80000) || (contentLength == 0)) {
                  if (loader.origin.persistent) {
                    loader.pending = null;
                    if (loader.active) {
                      loader.screen.onImageLoaded(new byte[] { 0 }, requestName);

                      BrowserCanvas.showMessage(1500, "Image size exceeded");
                    }
                  }
                  else {
                    loader.showMessage(new StringBuffer().append("Back length:").append(contentLength).append("Bytes!<br/>Size exceeds limit, this version does not support opening this link!<br/>Error URL:").append(requestName).toString());
                  }

                }
                else
                {
                  String contentEncoding = loader.connection.getHeaderField("Content-Encoding");

                  if (requestName.startsWith("http://sync.example/backup/")) {
                    byte[] responseBytes = null;
                    int end = requestName.indexOf(".jsp");
                    String recordName = requestName.substring("http://sync.example/backup/".length(), end);

                    if (recordName.equals("restor")) {
                      RecordBackup recordBackup = new RecordBackup();
                      responseBytes = loader.readResponseBytes();
                      byte[] decodedBytes = StringUtil.decodeBytes(responseBytes);
                      byte[] decompressedBytes = GzipCodec.decompress(decodedBytes);
                      String recordContent = StringUtil.toText(decompressedBytes);
                      recordBackup.restore(recordContent);
                      BrowserCanvas.showMessage(2000, "Data Recovery Success");
                      loader.screen.loadState = 0;
                    } else {
                      responseBytes = loader.readResponseBytes();
                      byte[] decodedBytes = StringUtil.decodeBytes(responseBytes);
                      byte[] decompressedBytes = GzipCodec.decompress(decodedBytes);

                      BrowserPage.saveRecordStore(decompressedBytes, recordName);

                      if ((!loader.origin.persistent) && (!loader.origin.readOnly)) {
                        loader.screen.loadUrl(new StringBuffer().append("ss://rms/").append(recordName).toString());
                      }
                    }

                    BrowserCanvas.compressedCapacity += (contentLength + BrowserCanvas.overheadBytes);
                    loader.pending = null;
                  }
                  else if (!loader.origin.persistent) {
                    // Gzip pages are read fully into memory and parsed from the unpacked bytes.
                    // Plain pages are parsed straight from the network stream.
                    if ((contentEncoding != null) && (contentEncoding.toLowerCase().indexOf("gzip") >= 0)) {
                      BrowserCanvas.compressedCapacity += (contentLength + BrowserCanvas.overheadBytes);
                      byte[] responseBytes = loader.readResponseBytes();
                      byte[] decompressedBytes = GzipCodec.decompress(responseBytes);
                      loader.parseBytes(decompressedBytes);
                    }
                    else {
                      BrowserCanvas.directFlowExtra += (contentLength + BrowserCanvas.overheadBytes);

                      loader.renderPage(loader.inputStream);
                    }
                  } else {
                    // Persistent requests pass the body, gunzipped when marked gzip, to
                    // onImageLoaded under origin.url rather than the URL that was fetched.
                    loader.pending = null;
                    if (loader.active) {
                      BrowserCanvas.imageFlow += (contentLength + BrowserCanvas.overheadBytes);
                      byte[] responseBytes = null;

                      if ((contentEncoding != null) && (contentEncoding.toLowerCase().indexOf("gzip") >= 0)) {
                        responseBytes = GzipCodec.decompress(loader.readResponseBytes());
                        loader.screen.onImageLoaded(responseBytes, loader.origin.url);
                      } else {
                        responseBytes = loader.readResponseBytes();
                        loader.screen.onImageLoaded(responseBytes, loader.origin.url);
                      }
                    }
                  }
                }
                // Every 200 response leaves the block here, so the error handling below is only
                // for other codes.
                break handled;
              default:
                break;
              }

              // Persistent requests report their URL as the message. Pages get a text chosen by
              // code range; for example, 404 gives the "Denied access" text. Codes of 600 and
              // above leave msg null.
              String msg = null;
              if (loader.origin.persistent) {
                msg = nextRequest.url;
              } else if (responseCode == 400) {
                msg = new StringBuffer().append("Error Code:").append(responseCode).append("<br/>Description: automatic search fails, press left soft key<b>Set</b>").append("Manually select appropriate network and click<b>Refresh</b>Try again!<br/>Error URL:").append(requestName).toString();
              }
              else if (responseCode < 500) {
                msg = new StringBuffer().append("Error Code:").append(responseCode).append("<br/>Description: Networking normal,").append("Denied access to this page!<br/>Error URL:").append(requestName).toString();
              }
              else if (responseCode < 600) {
                msg = new StringBuffer().append("Error Code:").append(responseCode).append("<br/>Description: Networking normal, the gateway block! Or the server error!<br/>Error URL:").append(requestName).toString();
              }
              loader.showMessage(msg);
              // shutdown clears running, so the outer loop ends after this pass and the thread
              // stops.
              loader.shutdown();

            }
            else
            {
              // A blank URL shows an error card but leaves the thread running.
              loader.showMessage("This link is invalid, please visit other pages!");
            }
          } catch (SecurityException se) {
            loader.showMessage("Your network connection is blocked, open the Network permissions and then run the software! You may need to restart the software!");
            loader.shutdown();
          }
          catch (IllegalArgumentException iea) {
            loader.showMessage(new StringBuffer().append("Irregularities in the URL! Please try another website!<br/>Error URL:").append(requestName).toString());
            loader.shutdown();
          } catch (NullPointerException np) {
            loader.showMessage(new StringBuffer().append("Manually stop connection!<br/>Error URL:").append(requestName).toString());
          }
          catch (Exception e) {
            if ((BrowserCanvas.networkMode == 0) && (loader.proxyFallback)) {
              loader.useProxy = false;
              loader.proxyFallback = false;
              loader.screen.statusText = "Do not use proxy";
              loader.pending = loader.origin;
            } else {
              loader.proxyFallback = true;
              loader.showMessage(new StringBuffer().append("This page is wrong!<bt/>Error Type:").append(e.toString()).append("<br/>Error URL:").append(requestName).toString());
              loader.shutdown();
            }
          } finally {
            // Runs after every attempt, including redirects and retries, so each connection is
            // closed before the next one opens.
            loader.closeConnection();
          }
          }
        }
        // Pauses half a second between attempts while still holding the monitor.
        try { Thread.sleep(500L); }
        catch (Exception e)
        {
        }
      }
    }
  }

  /**
   * Resets the per-load retry flag and the active flag, and makes origin the first request to
   * fetch. Because run holds the monitor while busy, this call waits for the current load to
   * finish.
   */
  public final synchronized void startLoad(PageLoadRequest pageLoadRequest) {
    idle = false;

    origin = pageLoadRequest.request;
    screen = pageLoadRequest.screen;
    pending = origin;

    firstTry = true;

    active = true;

    if (!signaled)
      notify();
  }

  /**
   * Not synchronized, so it takes effect while run is in the middle of a request. The cleared
   * flags make run skip page updates and exit after the current pass.
   */
  public final void cancel() {
    running = false;
    active = false;
    pending = null;

    shutdown();
  }

  /**
   * Read or parse errors from the in-memory stream are swallowed, so a failed render leaves the
   * page unchanged.
   */
  private void parseBytes(byte[] parseBytes) {
    ByteArrayInputStream inputStream = null;
    try {
      inputStream = new ByteArrayInputStream(parseBytes);
      renderPage(inputStream);

      inputStream.close();
    }
    catch (Exception exception)
    {
    }
  }

  /**
   * Wraps the message in a WML card with Back, Refresh, Call and start-page links, and renders it
   * like a fetched page. When origin is persistent, renderPage sends a one-byte placeholder
   * instead.
   */
  private void showMessage(String message) {
    byte[] ba = StringUtil.toBytes(new StringBuffer().append("<card><p>").append(message).append("</p><p><anchor ><prev/>Back</anchor>|<a href=\"ss://do/refresh\">Refresh</a>|<a href=\"ss://do/open\">Call</a><br/><a href=\"ss://rms/history\">Back to start page</a></p></card>").toString());
    parseBytes(ba);
  }

  /**
   * Renders only while active. Depending on the request flags it caches the page, shows it, or
   * only reports it.
   */
  private void renderPage(InputStream in)
  {
    if (active) {
      if (BrowserCanvas.renderCount >= 0) {
        if (BrowserCanvas.renderCount >= 3) {
          screen.loadUrl("ss://do/history2");
          BrowserCanvas.renderCount = -1;
        }
        else
          BrowserCanvas.renderCount += 1;
      }
      if (origin.persistent) {
        pending = null;
        screen.onImageLoaded(new byte[] { 0 }, origin.url);
      }
      else {
        PageParser pageParser = new PageParser();
        HtmlParser htmlParser = new HtmlParser();
        Vector elementStack = htmlParser.parse(in);
        screen.statusText = "Start Render";

        // pending still holds the request being fetched, so after a redirect the final URL is
        // passed while origin.url keeps the first one. Clearing pending afterwards ends run's
        // inner loop.
        PageState pageState = pageParser.parse(elementStack, origin.url, pending != null ? pending.url : origin.url, contentType);
        pending = null;

        if (pageState != null) {
          // A read-only pre-read is cached unless the screen already shows that URL, and it only
          // produces a notice. A normal load is cached and shown, and a hidden one first removes
          // the last history entry.
          if ((!origin.readOnly) || (!screen.getUrl().equals(origin.url))) {
            ResourceCache.addPage(pageState);
            System.gc();

            if (origin.readOnly) {
              BrowserCanvas.showMessage(500, "Completion of pre-reading");
            } else {
              if (origin.hidden) {
                screen.removeLastHistory();
              }

              screen.setPage(pageState);
            }
          }
        } else {
          screen.stopLoading();
          if (active)
            BrowserCanvas.showMessage(2000, "Does not support this page?");
        }
      }
    }
  }

  /**
   * Reads the whole stream in 200-byte chunks. Any failure becomes a RuntimeException, which run's
   * general handler turns into a retry or an error card.
   */
  private byte[] readResponseBytes()
  {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try {
      byte[] chunk = new byte[200];
      int count = 0;
      while ((count = inputStream.read(chunk, 0, 200)) != -1) {
        buffer.write(chunk, 0, count);
      }

      byte[] bytes = buffer.toByteArray();
      return bytes;
    } catch (Exception e) {
      throw new RuntimeException("Network read error accidents");
    }
    finally {
      try {
        buffer.close();
      } catch (Exception exception1) {
      }
    }
  }

  /**
   * Replaces the first character of record 1 in "ssinfo" with the mode digit; for example, "0abc"
   * with mode 2 becomes "2abc". Any failure, such as a missing record, is ignored.
   */
  private static void saveNetworkMode(int mode)
  {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("ssinfo", true);

      byte[] record = rs.getRecord(1);
      String text = StringUtil.toText(record);
      text = mode + text.substring(1);
      byte[] updatedRecord = StringUtil.toBytes(text);

      rs.setRecord(1, updatedRecord, 0, updatedRecord.length);
    } catch (Exception exception) {
    }
    finally {
      try {
        if (rs != null) rs.closeRecordStore(); 
      }
      catch (Exception exception1)
      {
      }
    }
  }

  /**
   * Stops run's loop, drops pending and calls BrowserCanvas.releaseLoaders.
   */
  private void shutdown() {
    idle = false;
    running = false;

    pending = null;

    BrowserCanvas.releaseLoaders();
  }

  /**
   * Each close error is ignored separately, so a failing stream does not stop the connection from
   * being closed.
   */
  private void closeConnection() {
    if (contentType != null) {
      contentType = null;
    }
    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (Exception exception1) {
      }
    }
    if (outputStream != null) {
      try {
        outputStream.close();
      } catch (Exception exception3) {
      }
    }
    if (connection != null)
      try {
        connection.close();
      } catch (Exception exception2) {
      }
  }
}
