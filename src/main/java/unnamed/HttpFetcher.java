/*
 * Fetches a URL over the MIDP connection framework and returns the whole response body as bytes,
 * or null on failure. fetch calls request with GET and WAP checking on. request opens a connection
 * through openConnection, optionally writes a body, checks the status and reads the stream into
 * memory. The used field is shared between calls: once a status read fails, requests switch to the
 * proxy route and stay switched for every later request on this instance. Failure paths pass a
 * numeric code and message to info.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * http 请求
 */
public final class HttpFetcher {
  /**
   * Carries the outcome of the last request: code is set to 0 on success, otherwise the code
   * passed to set, such as 1 when the open failed or 4 for a rejected status.
   */
  MessageInfo info = new MessageInfo();
  /**
   * 是否已经改用代理服务器重试的标志。
   */
  private boolean used = false;

  HttpFetcher() {

  }

  public final byte[] fetch(String path) {
    boolean validate = true;
    return request(path, "GET", null, validate);
  }

  /**
   * <p>方法功能说明：http请求方法</p>
   * <p>方法实现描述：http请求方法</p>
   *
   * @param url      - - 请求地址
   * @param method   - - 请求方式
   * @param request  - - 请求报文
   * @param retryOnWap - - 返回WAP页面时是否重新请求一次
   * @return -- 返回数据，失败时返回null
   */
  private byte[] request(final String url, final String method, final String request, boolean retryOnWap) {
    HttpConnection conn = null;
    byte[] responseData = null;
    DataOutputStream out = null;
    DataInputStream is = null;
    ByteArrayOutputStream buf = null;
    try {
      // Loops only to allow one retry through the proxy after a failed status read; every other
      // path leaves with break, return or an exception.
      while (true) {
        conn = openConnection(url, method, used);
        if (conn == null) {
          info.set(2, "http get connenct error", null);
          break;
        }
        // open output stream
        if (request != null && request.length() > 0) {
          byte[] postBytes = request.getBytes();
          // The length is the byte count of the default-charset encoding, and it is set before the
          // output stream is opened.
          conn.setRequestProperty("Content-Length", String.valueOf(postBytes.length));

          out = ((OutputConnection) conn).openDataOutputStream();
          out.write(postBytes);
          out.flush();
          out.close();
          out = null;
        }
        // 获取http返回码
        int code;
        try {
          code = conn.getResponseCode();
        } catch (Exception e) {
          // On a failure that already went through the proxy it gives up with code 3; on the first
          // failure it closes, waits 100 ms and retries through the proxy.
          if (used) {//如果已经使用过代理服务器
            info.set(3, "http conn getResponseCode error", null);
            break;
          } else {
            used = true;
            try {
              conn.close();
              Thread.sleep(100);
            } catch (Exception e1) {
              info.set(3, "http close error", null);
              break;
            }
          }

          continue;
        }
        // Accepts 200, 206 and -1, the value getResponseCode returns when no status code can be
        // read.
        if (code != 200 && code != 206 && code != -1) {
          info.set(4, "http return errcode=" + code, null);
          break;
        }
        //检查是否返回了WAP页面
        String ContentType = conn.getHeaderField("Content-Type");
        if (ContentType == null) {
          ContentType = "";
        }
        ContentType = ContentType.toLowerCase();
        // A WML content type triggers one fresh request with checking off, so the second answer is
        // returned whatever its type; this attempt's connection is still closed in finally.
        if (retryOnWap && ((ContentType.indexOf("text/vnd.wap.wml") != -1) || (ContentType.indexOf("application/vnd.wap.wmlc") != -1))) {
          //重新请求一次，不再检查WAP页面
          return request(url, method, request, false);
        } else {
          //读取数据
          is = ((InputConnection) conn).openDataInputStream();
          buf = new ByteArrayOutputStream();
          int len;
          byte[] b = new byte[2048];
          // Reads 2048-byte chunks until end of stream, so the whole body is held in memory.
          while ((len = is.read(b)) != -1) {
            buf.write(b, 0, len);
          }
          buf.flush();
          responseData = buf.toByteArray();
          new StringBuffer("rsp data = ").append(new String(responseData, "UTF-8")).toString();
          // An empty body counts as a failure with code 110 and returns null rather than an empty
          // array.
          if (responseData != null && responseData.length > 0) {
            info.code = 0;
          } else {
            info.set(110, "http return errcode=" + code, null);
            responseData = null;
          }
          break;
        }
      }
    } catch (IOException e) {
      info.set(2, e.toString() + ":" + e.getMessage(), null);
    } catch (Exception e) {
      info.set(2, e.toString() + ":" + e.getMessage(), null);
    } catch (Throwable t) {
      info.set(5, t.toString() + ":" + t.getMessage(), null);
    } finally {
      // An IOException from one close skips the closes after it.
      try {
        if (buf != null) {
          buf.close();
        }
        if (is != null) {
          is.close();
        }
        if (out != null) {
          out.close();
        }
        if (conn != null) {
          ((Connection) conn).close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return responseData;
  }

  /**
   * <p>方法功能说明：打开一个连接</p>
   * <p>方法实现描述：根据是否使用代理设置连接方式</p>
   * 拼接url(域名放在X-Online-Host请求头中)
   *
   * @param url   - - 连接地址
   * @param style - - 连接方式
   * @param bUsed - - true指通过10.0.0.172代理连接，否则直接连接
   */
  private HttpConnection openConnection(String url, String style, boolean bUsed) {
    HttpConnection httpConn;
    // 预处理url
    url = UrlUtil.formatUrl(url, true);
    url = UrlUtil.getDNSProcessedUrl(url);
    try {
      if (bUsed) {
        int i = url.indexOf('/', 7);
        String host;
        String file;
        if (i < 0) {
          host = url.substring(7);
          file = "";
        } else {
          host = url.substring(7, i);
          file = url.substring(i);
        }
        httpConn = (HttpConnection) Connector.open(new StringBuffer("http://10.0.0.172:80").append(file).toString());
        httpConn.setRequestProperty("X-Online-Host", host);
      } else {
        httpConn = (HttpConnection) Connector.open(url);
      }
      httpConn.setRequestMethod(style);
    } catch (Exception e) {
      // Stores code 1 and returns null, which request then reports with code 2.
      info.set(1, e.toString() + "-" + e.getMessage(), null);
      httpConn = null;
    }
    return httpConn;
  }

}
