/*
 * Wraps another SSLSocketFactory so that every socket it creates, and both suite lists it reports,
 * are cut down to a filtered set of cipher suites. Each createSocket call lets the delegate build
 * the socket, recomputes the filtered default suites and enables only those on it. The filter
 * keeps suites whose names contain both "_rsa" and "ecdh" and none of the excluded words.
 */
package common.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class PreferredCiphersSSLSocketFactory extends SSLSocketFactory {

  /**
   * All socket creation and suite lists come from this factory; this class only filters them.
   */
  private final SSLSocketFactory fDelegate;
  
  public PreferredCiphersSSLSocketFactory(SSLSocketFactory delegate) {
    this.fDelegate = delegate;
  }

  public String[] getDefaultCipherSuites() {
      return setupPreferredDefaultCipherSuites(this.fDelegate);
  }
  
  public String[] getSupportedCipherSuites() {
      return setupPreferredSupportedCipherSuites(this.fDelegate);
  }

  public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
      Socket socket = fDelegate.createSocket(host, port);
      // The delegate's socket must be an SSLSocket, otherwise the cast below throws
      // ClassCastException.
      String[] cipherSuites = setupPreferredDefaultCipherSuites(this.fDelegate);
      ((SSLSocket)socket).setEnabledCipherSuites(cipherSuites);
      return socket;
  }

  public Socket createSocket(InetAddress host, int port) throws IOException {
      Socket socket = fDelegate.createSocket(host, port);
      String[] cipherSuites = setupPreferredDefaultCipherSuites(this.fDelegate);
      ((SSLSocket)socket).setEnabledCipherSuites(cipherSuites);
      return socket;            
  }

  public Socket createSocket(Socket underlyingSocket, String host, int port, boolean autoClose) throws IOException {
      // Layered sockets get the same default-suite filter as new connections.
      Socket socket = fDelegate.createSocket(underlyingSocket, host, port, autoClose);
      String[] cipherSuites = setupPreferredDefaultCipherSuites(this.fDelegate);
      ((SSLSocket)socket).setEnabledCipherSuites(cipherSuites);
      return socket;            
  }
  
  public Socket createSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException, UnknownHostException {
      Socket socket = fDelegate.createSocket(host, port, localAddr, localPort);
      String[] cipherSuites = setupPreferredDefaultCipherSuites(this.fDelegate);
      ((SSLSocket)socket).setEnabledCipherSuites(cipherSuites);
      return socket;           
  }

  public Socket createSocket(InetAddress host, int port, InetAddress localAddr, int localPort) throws IOException {
      Socket socket = fDelegate.createSocket(host, port, localAddr, localPort);
      String[] cipherSuites = setupPreferredDefaultCipherSuites(this.fDelegate);
      ((SSLSocket)socket).setEnabledCipherSuites(cipherSuites);
      return socket;
  }

  private String[] setupPreferredDefaultCipherSuites(SSLSocketFactory sslSocketFactory) {
      // Filters the delegate's defaults, not its supported list, so sockets never enable a suite
      // the delegate leaves off by default.
      return getPreferredCipherSuites(sslSocketFactory.getDefaultCipherSuites());
  }  

  private String[] setupPreferredSupportedCipherSuites(SSLSocketFactory sslSocketFactory) {
      return getPreferredCipherSuites(sslSocketFactory.getSupportedCipherSuites());
  }
  
  private String[] getPreferredCipherSuites(String[] suites) {
      List<String> goodCiphers = new ArrayList<String>();
      // Arrays.sort orders the passed array in place by name, so the result comes out in
      // alphabetical order rather than the delegate's own order.
      Arrays.sort(suites); // apply cipher suite list sorting
      // exclude ciphers with following string defined - because of security reasons
      for (int i = 0; i < suites.length; i++) {
          String suite = suites[i].toLowerCase();
          // Matching is case-insensitive but the original spelling is returned.
          // TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 is kept, TLS_RSA_WITH_AES_128_GCM_SHA256 is
          // dropped for lacking ecdh, and TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA is dropped for
          // containing des.
          if (suite.indexOf("anon") == -1 && // no anonym ciphers are allowed 
              suite.indexOf("export") == -1 && // there is no point to use export ciphers
              suite.indexOf("null") == -1 && // we do not need any cipher which does not use encryption
              suite.indexOf("krb5") == -1 && // kerberos authentication is not used
              suite.indexOf("md5") == -1 && // ciphers using MD5 are not secure enough                     
              suite.indexOf("rc4") == -1 && // RC4 bulk cipher is not secure enough
              suite.indexOf("des") == -1 && // DES and triple-DES bulk ciphers are not secure enough
              suite.indexOf("_rsa") != -1 && // only ciphers using RSA    
              suite.indexOf("ecdh") != -1      // only Elliptic Curve ciphers       
             )
          {
              goodCiphers.add(suites[i]);
          }
      }      
      // May be empty if no suite passes, in which case the socket gets no suite enabled.
      return goodCiphers.toArray(new String[0]);
  }
}
