/*
 * The README's example: plays an app's part against the backend's stand-in, stubs/JetsenxServer.java,
 * with Robolectric as the host that hands it the application Context. It is left out of the test
 * run and started with:
 *     mvn -B test -Dtest=RalneRexExample -Djetsenx.url=http://127.0.0.1:8080
 */
package example;

import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ralnerex.api.Answer;
import com.ralnerex.api.RalneRex;

import net.JetsenxApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class RalneRexExample {

    @Test
    public void run() throws Exception {
        JetsenxApi.baseUrl = System.getProperty("jetsenx.url", "http://127.0.0.1:8080");
        Context context = RuntimeEnvironment.getApplication();

        assertNull("init failed", call("init", callback -> RalneRex.init(context, "demoApp", "demoSecret", "demoChannel",
                "", "1.0", "zh", "", "", "", callback)).code);
        call("getMovieUrl", callback -> RalneRex.getMovieUrl("demoChannelApp", "M1", callback));
        String order = call("createPreOrder", callback -> RalneRex.createPreOrder("user1", "demoChannel", "CNY", "",
                "wechat", "demoChannelApp", callback)).result;
        String orderId = new JSONObject(order).getString("orderId");
        call("getPayQrcodeUrl", callback -> RalneRex.getPayQrcodeUrl("user1", "demoChannel", orderId, "CNY", 0,
                "demoChannelApp", callback));
    }

    private static Answer call(String name, Consumer<Answer> call) throws InterruptedException {
        Answer answer = new Answer();
        call.accept(answer);
        answer.await();
        System.out.println(name + " -> " + (answer.code == null ? "onSuccess " + answer.result
                : "onFail " + answer.code + " " + answer.msg));
        return answer;
    }
}
