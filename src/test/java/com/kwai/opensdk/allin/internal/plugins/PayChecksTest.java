/*
 * Runs three failing pays after a guest login and checks that each answers the listener exactly
 * once, with its code and message, and opens no pay page. The first fails the parameter check on
 * an empty role name, and the second is answered with 3002. The third points the SDK at a local
 * HTTP server whose order answer has an empty biz_content. assertNothingMore waits, then checks
 * that no activity was launched and no further listener call arrived.
 */
package com.kwai.opensdk.allin.internal.plugins;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;
import com.kwai.opensdk.Heard;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PayChecksTest {

    /** Each failed pay answers the listener once, and no pay page opens after it. */
    @Test
    public void aFailedPayAnswersOnceAndOpensNoPage() throws Exception {
        Unity.start();
        Unity.guestLogin();
        Heard buyer = new Heard();

        PayModel noRoleName = Buyer.product();
        noRoleName.setRoleName("");
        AllInSDKClient.pay(noRoleName, buyer);
        // The check names the missing field after "params lose:", and the message keeps a trailing
        // space.
        assertEquals("3004 params lose:role_name ", buyer.next());
        assertNothingMore(buyer);
        assertEquals(0, Host.server.orders().size());

        AllInSDKClient.pay(Buyer.product(), buyer);
        assertEquals("3002 error", buyer.next());

        // An order server whose answer holds no biz_content.
        HttpServer faulty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        faulty.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The data field is itself a JSON string, so its quotes are escaped twice; the
                // inner object holds biz_content as an empty string.
                byte[] body = "{\"code\":1,\"message\":\"\",\"data\":\"{\\\"biz_content\\\":\\\"\\\"}\"}".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        faulty.start();
        // Port 0 let the system pick a free port, which is read back here so that pay requests go
        // to this server.
        GlobalData.getProperties().setProperty("allin_server_host", "http://127.0.0.1:" + faulty.getAddress().getPort());
        AllInSDKClient.pay(Buyer.product(), buyer);
        // 3013 carries the inner data object as its message.
        assertEquals("3013 {\"biz_content\":\"\"}", buyer.next());
        assertNothingMore(buyer);
        faulty.stop(0);
    }

    private static void assertNothingMore(Heard buyer) throws Exception {
        // Waits a second so that a late second answer or page launch would have time to show up
        // before the checks.
        Host.settle(1000);
        assertEquals(null, Host.launchNext());
        assertEquals(Collections.emptyList(), buyer.heard);
    }
}
