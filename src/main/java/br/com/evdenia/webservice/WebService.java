package br.com.evdenia.webservice;

import br.com.evdenia.conexao.Servidor;
import br.com.evdenia.log.ServerLog;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Posts forms to the web service and returns the answer's body. A failure is logged and gives "".
 */
public class WebService {

	private int timeout = 30;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String postFileContent(String path, List<NameValuePair> params) {
		return postFileContent(false, path, params);
	}

	public String postFileContent(boolean completa, String url, List<NameValuePair> params) {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout * 1000).setSocketTimeout(timeout * 1000).build();
		try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build()) {
			HttpPost post = new HttpPost(completa ? url : Servidor.CONFIG.getWebservice() + url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			return EntityUtils.toString(client.execute(post).getEntity(), "UTF-8");
		} catch (Exception e) {
			ServerLog.write("Falha ao acessar " + url + ": " + e.getMessage());
			return "";
		}
	}
}
