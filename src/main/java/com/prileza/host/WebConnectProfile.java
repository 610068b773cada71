/*
 * Plain holder for a web-connect profile: its name, URL, domain and user name.
 */
package com.prileza.host;

final class WebConnectProfile {
  String profileName;
  String url;
  String domain;
  String username;

  WebConnectProfile() {
  }
}
