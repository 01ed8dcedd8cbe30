package org.cocos2dx.lua;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's update server (game-host.example): a plain HTTPS static-file server that
 * serves the files of one folder on 127.0.0.1 port 443, with the self-signed certificate for
 * game-host.example kept in stubs/game-host.p12. The JVM reaches it through stubs/hosts.
 */
public class UpdateServer {
	private static final char[] PASSWORD = "changeit".toCharArray();
	private final HttpsServer m_server;

	public UpdateServer(final File root) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/game-host.p12")) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);

		m_server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		m_server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		m_server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(root, exchange.getRequestURI().getPath());
				if (file.isFile()) {
					byte[] body = Files.readAllBytes(file.toPath());
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			}
		});
		m_server.start();
	}

	public void stop() {
		m_server.stop(0);
	}
}
