/*
 * Downloads a configuration document over HTTP on a worker thread, validates and stores it, and
 * reports the outcome through integer handler messages. The run path downloads and parses the
 * document, lets the config store find and apply the configuration node, and saves the license
 * key. It then either saves only the profile or writes the configuration file. Another thread may
 * call abortDownload; the aborted flag and the in-flight request are guarded by this object's
 * monitor. Messages: 5 for bad or missing data, 4 for save failures or exceptions, 7 then 0 on
 * success, 6 then 0 on abort.
 */
package com.prileza.host;

import android.os.Handler;

import com.prileza.utils.common.AppDirs;
import com.prileza.utils.common.WLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class WebConfigDownloader implements Runnable {
  private static boolean debugLogging = false;
  private ConfigStore configStore;
  private final Handler handler;
  private final String downloadUrl;
  /**
   * When true, a default configuration is still written to a file instead of being saved as the
   * profile only.
   */
  private boolean keepExisting;
  /**
   * The request now executing, or null; kept so abortDownload can abort it from another thread.
   */
  private HttpGet currentRequest;
  private boolean aborted;

  public WebConfigDownloader(String url, Handler handler, boolean keepExisting, ConfigStore configStore) {
    this.keepExisting = false;
    log("constructor");
    this.handler = handler;
    downloadUrl = url;
    aborted = false;
    this.keepExisting = keepExisting;
    this.configStore = configStore;
  }

  private static void log(String message) {
    if (debugLogging) {
      WLog.v("WebConfiguration: " + message);
    }
  }

  /**
   * Serializes the node as indented XML in the given encoding to the path
   * AppDirs.getSdcardConfigPath builds from the name, creating parent folders first. Returns false
   * after logging when the name contains a .. segment or any step throws; the stream is closed
   * even if the transform fails.
   */
  private static boolean saveConfigurationFile(Node configFileNode, String configFileName, String encoding) {
    StringBuilder message = new StringBuilder("saveConfigurationFile configFileNode = ");
    log(message.append(configFileNode).append(" configFileName = ").append(configFileName).toString());

    if (!isWithinConfigDir(configFileName)) {
      WLog.w("WCA Configuration file name points outside the configuration folder.");
      return false;
    }

    // The labelled block turns a caught exception into the shared false return below, while
    // success returns true from inside it.
    saveFailed:
    {
      try {
        File configFile = new File(AppDirs.getSdcardConfigPath(configFileName));
        configFile.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(configFile);
        try {
          Transformer transformer = TransformerFactory.newInstance().newTransformer();
          transformer.setOutputProperty("encoding", encoding);
          transformer.setOutputProperty("method", "xml");
          transformer.setOutputProperty("indent", "yes");
          StreamResult result = new StreamResult(stream);
          transformer.transform(new DOMSource(configFileNode), result);
          stream.flush();
        } finally {
          stream.close();
        }
      } catch (Exception e) {
        WLog.w("WCA Unable to save configuration.", e);
        break saveFailed;
      }

      return true;
    }

    return false;
  }

  /**
   * Rejects any name with a .. segment, splitting on both slash and backslash; e.g. a/../b fails,
   * while a/b and ..x pass.
   */
  private static boolean isWithinConfigDir(String fileName) {
    for (String part : fileName.split("[/\\\\]")) {
      if (part.equals("..")) {
        return false;
      }
    }
    return true;
  }

  /**
   * Reads the wc_url, profile_name, wc_dom, wc_usr and wc_pwd attributes of the first webconnect
   * element inside the first AddProfile element. It hands them to the store in the order profile,
   * server URL, domain, user, password. Missing attributes arrive as empty strings, since DOM
   * getAttribute returns "" for them.
   */
  private boolean saveProfileOnly(NodeList addProfileNodes) {
    log("saveProfileOnly");
    if (addProfileNodes == null) {
      return false;
    } else {
      // item(0) returns null for an empty list, which is how a missing element is detected here
      // and below.
      Element addProfile = (Element) addProfileNodes.item(0);
      if (addProfile == null) {
        WLog.v("WCA not AddProfile element");
        return false;
      } else {
        NodeList webConnectNodes = addProfile.getElementsByTagName("webconnect");
        if (webConnectNodes == null) {
          WLog.v("WCA not AddProfile/webconnect elements");
          return false;
        } else {
          Element webConnect = (Element) webConnectNodes.item(0);
          if (webConnect == null) {
            WLog.v("WCA not AddProfile/webconnect element");
            return false;
          } else {
            String url = webConnect.getAttribute("wc_url");
            String profileName = webConnect.getAttribute("profile_name");
            String domain = webConnect.getAttribute("wc_dom");
            String user = webConnect.getAttribute("wc_usr");
            String password = webConnect.getAttribute("wc_pwd");
            configStore.saveProfile(profileName, url, domain, user, password);
            return true;
          }
        }
      }
    }
  }

  /**
   * Fetches the URL with a new HTTP client and returns the body as a string, or null on a non-200
   * status or any failure. The abort check and publishing the request share one lock, so an abort
   * is either seen before sending or can abort the published request. The flag is checked again
   * after the call, so an abort during it surfaces as DownloadAbortedException rather than null.
   */
  private String downloadConfiguration(String url) throws DownloadAbortedException {
    log("downloadConfiguration");

    try {
      HttpClient httpClient = new DefaultHttpClient();
      HttpGet request = new HttpGet(url);
      synchronized (this) {
        checkIfAborted();
        currentRequest = request;
      }

      HttpResponse response = httpClient.execute(request);
      synchronized (this) {
        currentRequest = null;
        checkIfAborted();
      }

      int statusCode = response.getStatusLine().getStatusCode();
      // For example, a 404 is logged and yields null, which run reports as message 5.
      if (statusCode != HttpStatus.SC_OK) {
        StringBuilder message = new StringBuilder("WCA Unexpected downloading HTTP status code: ");
        WLog.w(message.append(statusCode).toString());
        return null;
      } else {
        HttpEntity entity = response.getEntity();
        StringBuilder message = new StringBuilder("WCA Configuration data length: ");
        WLog.v(message.append(entity.getContentLength()).toString());
        return EntityUtils.toString(entity);
      }
    } catch (DownloadAbortedException e) {
      throw e;
    } catch (Exception e) {
      synchronized (this) {
        currentRequest = null;
        checkIfAborted();
      }

      WLog.w("WCA Unable to download configuration data.", e);
      return null;
    }
  }

  /**
   * The monitor is reentrant, so callers that already hold it inside their own synchronized blocks
   * can call this.
   */
  private void checkIfAborted() throws DownloadAbortedException {
    log("checkIfAborted");
    synchronized (this) {
      if (aborted) {
        throw new DownloadAbortedException();
      }
    }
  }

  /**
   * Parses the text into a DOM document with external entities switched off where the parser
   * supports it; any setup, syntax or read error is logged and gives null.
   */
  private static Document parseDocument(String xmlData) {
    log("getDomElement");

    DocumentBuilderFactory xmlFactory = DocumentBuilderFactory.newInstance();
    try {
      xmlFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xmlFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException e) {
      // The parser does not support these features; parse with its defaults.
    }

    try {
      DocumentBuilder builder = xmlFactory.newDocumentBuilder();
      InputSource source = new InputSource();
      source.setCharacterStream(new StringReader(xmlData));
      return builder.parse(source);
    } catch (ParserConfigurationException e) {
      WLog.e("WCA Parser error.", e);
    } catch (SAXException e) {
      WLog.e("WCA SAX error.", e);
    } catch (IOException e) {
      WLog.e("WCA Parser IO error.", e);
    }

    return null;
  }

  /**
   * Sets the aborted flag and aborts any request in flight, under the lock the download uses; it
   * always returns true. The run only sees the flag at its abort checks, so once the last check
   * has passed, the remaining steps still run.
   */
  public final boolean abortDownload() {
    log("abortDownload");
    synchronized (this) {
      aborted = true;
      if (currentRequest != null) {
        currentRequest.abort();
      }

      return true;
    }
  }

  @Override
  public final void run() {
    log("run");

    abortHandling:
    {
      failureHandling:
      {
        try {
          // Cleared before the download so an abort can only target the request this run
          // publishes.
          currentRequest = null;
          WLog.v("WCA Download link: " + downloadUrl);
          WLog.v("WCA Downloading the configuration...");
          // Null covers both a non-200 status and a network failure, and both report 5.
          String configData = downloadConfiguration(downloadUrl);
          if (configData == null) {
            WLog.v("WCA Unable to download configuration.");
            handler.sendEmptyMessage(5);
          } else {
            WLog.v("WCA Configuation has been downloaded.");
            // Last abort check: after it passes, parsing and saving run to the end even if
            // abortDownload is called.
            checkIfAborted();
            log("processConfigurationData");
            Document document = parseDocument(configData);
            if (document == null) {
              WLog.w("WCA Invalid format of configuration data.");
              handler.sendEmptyMessage(5);
            } else {
              NodeList configFileNodes = document.getElementsByTagName("ConfigurationFile");
              // Only the first ConfigurationFile element is used; its filename and isDefault
              // attributes decide how the result is saved.
              Element configFileElement = (Element) configFileNodes.item(0);
              if (configFileElement == null) {
                WLog.w("WCA Configuration file section is not found.");
                handler.sendEmptyMessage(5);
              } else {
                String configFileName = configFileElement.getAttribute("filename");
                if (configFileName.length() == 0) {
                  WLog.w("WCA Configuration file name is not specified.");
                  handler.sendEmptyMessage(5);
                } else {
                  WLog.v("WCA Configuration file name is specified.");
                  // The store picks the configuration node from the section's children, and this
                  // same node is written to the file later.
                  Node configNode = configStore.findConfigNode(configFileNodes.item(0).getChildNodes());
                  if (configNode == null) {
                    WLog.w("WCA Configuration file data is not found.");
                    handler.sendEmptyMessage(5);
                  } else {
                    WLog.v("WCA Host configuration has been exctracted.");
                    // The configuration is applied before the license key is checked, so a later
                    // failure leaves it applied.
                    configStore.applyConfiguration();
                    Element licenseElement = (Element) document.getElementsByTagName("LicenseKey").item(0);
                    if (licenseElement == null) {
                      WLog.w("WCA License key is not found.");
                      handler.sendEmptyMessage(5);
                    } else {
                      String licenseKey = licenseElement.getAttribute("key");
                      if (licenseKey.length() == 0) {
                        WLog.w("WCA License key is empty.");
                        handler.sendEmptyMessage(5);
                      } else {
                        WLog.v("WCA License key has been exctracted.");
                        // A failed license save reports 4, the save-failure code, rather than 5.
                        if (!configStore.saveLicenseKey(licenseKey)) {
                          WLog.v("WCA License key saving failed.");
                          handler.sendEmptyMessage(4);
                        } else {
                          // isDefault must be an integer: a missing attribute gives an empty
                          // string, parseInt throws, and the run ends with message 4.
                          int isDefault = Integer.parseInt(configFileElement.getAttribute("isDefault"));
                          // isDefault 1 without keepExisting saves only the profile. Every other
                          // case writes the file, and isDefault 0 also updates the profile, where
                          // a failure is only logged. For example, isDefault 2 writes the file but
                          // skips the profile update.
                          if (isDefault == 1 && !keepExisting) {
                            if (!saveProfileOnly(document.getElementsByTagName("AddProfile"))) {
                              handler.sendEmptyMessage(5);
                            } else {
                              WLog.v("WCA Done.");
                              handler.sendEmptyMessage(7);
                              handler.sendEmptyMessage(0);
                            }
                          } else {
                            WLog.v("WCA Saving the configutation to a file...");
                            if (!saveConfigurationFile(configNode, configFileName, "UTF-8")) {
                              WLog.w("WCA Unable to save the configuration file.");
                              handler.sendEmptyMessage(4);
                            } else {
                              if (isDefault == 0) {
                                WLog.v(
                                    "WCA Updating myCloud profile in non-default configuration XML.");
                                if (!saveProfileOnly(document.getElementsByTagName("AddProfile"))) {
                                  WLog.w("WCA failed to update myCloud profile in non-default configuration XML");
                                }
                              }

                              WLog.v("WCA Done.");
                              handler.sendEmptyMessage(7);
                              handler.sendEmptyMessage(0);
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
            // Reached after every branch that had data, including failures that already sent 5 or
            // 4, so Done is logged even then.
            WLog.v("WCA Done.");
          }
        } catch (DownloadAbortedException e) {
          WLog.w("WCA download aborted.");
          // Abort sends 6, then the break leads to the trailing 0 message.
          handler.sendEmptyMessage(6);
          break abortHandling;
        } catch (Exception e) {
          WLog.w("WCA Configuration failed.", e);
          break failureHandling;
        }

        // Normal completion, including failure paths that already sent their message, leaves here
        // without sending more.
        return;
      }

      handler.sendEmptyMessage(4);
      return;
    }

    handler.sendEmptyMessage(0);
  }
}
