// Stand-in for the SoundCloud public API (api.soundcloud.com, which stubs/hosts points here): the track search
// (/tracks.json?q=...&limit=...) over the track list in stubs/soundcloud.json, and each track's stream
// (/tracks/<id>/stream), whose bytes are one short generated sound, the same for every track.
package backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;

final class SoundCloud
{
	static void register(Backend backend)
	{
		JSONArray tracks;
		try
		{
			tracks = new JSONArray(new String(Files.readAllBytes(
					Paths.get(System.getProperty("stub.soundcloud", "stubs/soundcloud.json"))), StandardCharsets.UTF_8));
			for (int i = 0; i < tracks.length(); i++)
				backend.on(tracks.getJSONObject(i).getString("id") + "/stream", r -> tone());
		}
		catch (Exception e)
		{
			throw new IllegalStateException("stubs/soundcloud.json", e);
		}

		// q: words of the title (any case); limit: at most that many tracks. Fields as the app reads them.
		backend.on("/tracks.json", r -> {
			// The public API rejects calls without a client_id, while this stub never checks one
			// and reads only q and limit.
			String q = r.get("q").trim().toLowerCase();
			int limit = r.get("limit").isEmpty() ? 50 : Profiles.number(r.get("limit"));
			JSONArray found = new JSONArray();
			for (int i = 0; i < tracks.length() && found.length() < limit; i++)
				if (tracks.getJSONObject(i).getString("title").toLowerCase().contains(q))
					found.put(tracks.getJSONObject(i));
			return found;
		});
	}

	/** Half a second of a 440 Hz tone: a WAV file, 8 kHz, 8-bit mono. */
	static byte[] tone()
	{
		int samples = 4000;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		int32(out, 36 + samples);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		int32(out, 16);
		out.write(1);
		out.write(0); // PCM
		out.write(1);
		out.write(0); // mono
		int32(out, 8000);
		int32(out, 8000);
		out.write(1);
		out.write(0); // block align
		out.write(8);
		out.write(0); // bits per sample
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		int32(out, samples);
		for (int i = 0; i < samples; i++)
			out.write((int) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
		return out.toByteArray();
	}

	private static void int32(ByteArrayOutputStream out, int value)
	{
		for (int i = 0; i < 4; i++)
			out.write(value >> (8 * i) & 0xff);
	}
}
