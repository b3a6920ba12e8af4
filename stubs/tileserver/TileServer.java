/*
 * Stand-in for the map tile server that MapView's download thread asks, which can't be had here.
 * It answers GET .../MapService/GetMapTile/?clienttype=2&row=X&col=Y&zoom=Z&maptype=map|sat|imagelayer,
 * as MapView builds it, with a 256-pixel PNG tile made from those parameters: a solid colour for
 * map and sat, a square of colour on a clear tile for imagelayer. A tile outside the online
 * layers' tiling (zoom 0 to 17, x below 2^(zoom+1), y below 2^zoom) or of another map type is
 * 404. Start it with: java stubs/tileserver/TileServer.java PORT
 */
package tileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class TileServer {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/MapService/GetMapTile/", TileServer::answer);
		server.start();
		return server;
	}

	/** The tile's colour, as ARGB, made from its parameters. */
	public static int colorOf(int x, int y, int zoom, String maptype) {
		int hash = Arrays.hashCode(new Object[] { x, y, zoom, maptype }) * 0x9E3779B1;
		return 0xFF000000 | (hash >>> 8);
	}

	private static void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		byte[] body = null;
		try {
			body = tile(Integer.parseInt(query.get("row")), Integer.parseInt(query.get("col")),
					Integer.parseInt(query.get("zoom")), query.get("maptype"));
		} catch (NumberFormatException e) {
			// no such tile
		}
		exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : "image/png");
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static byte[] tile(int x, int y, int zoom, String maptype) throws IOException {
		boolean overlay = "imagelayer".equals(maptype);
		if (zoom < 0 || zoom > 17 || x < 0 || y < 0 || x >= 2 << zoom || y >= 1 << zoom
				|| !(overlay || "map".equals(maptype) || "sat".equals(maptype)))
			return null;
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		int color = colorOf(x, y, zoom, maptype);
		for (int py = 0; py < 256; py++) {
			for (int px = 0; px < 256; px++) {
				boolean inSquare = px >= 80 && px < 176 && py >= 80 && py < 176;
				image.setRGB(px, py, overlay && !inSquare ? 0 : color);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("tile server on 127.0.0.1:" + args[0]);
	}
}
