package dev.fenlanex.sleepy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * README's start: runs the app under Robolectric and plays the calls file named by -Dcalls, one
 * JSON object a line, printing every line that {@link Phone} records.
 */
public class Start extends Phone {
    @Test
    public void run() throws Exception {
        List<String> calls = Files.readAllLines(Path.of(System.getProperty("calls")));
        stub();
        JSONObject first = new JSONObject(calls.isEmpty() ? "{}" : calls.get(0));
        launch(first.has("launch") ? first.getString("launch") : null);
        for (String call : calls) if (!call.isBlank()) play(new JSONObject(call));
    }

    @Override
    protected void print(JSONObject line) throws Exception {
        super.print(line);
        System.out.println(line);
    }
}
