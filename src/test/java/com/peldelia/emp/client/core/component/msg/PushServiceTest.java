/*
 * Runs PushService and BackService under Robolectric. The first test starts a real MQTT broker on
 * a free port and points the config at it and at a local PushRegisterServer. It then boots the app
 * and checks that a publish on the token's topic leads the service to fetch the record from the
 * server and store it. The second test drives BackService's start and stop actions and runs its
 * timer task by hand. Before each test, the services that the app's own start launched are
 * cleared, so getNextStartedService sees only those the test caused.
 */
package com.peldelia.emp.client.core.component.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.peldelia.emp.client.EmpApplication;
import com.peldelia.emp.client.core.component.db.DBAdapter;
import com.peldelia.emp.client.core.component.db.MsgInfo;
import com.peldelia.emp.client.manager.ConfigManager;
import com.peldelia.emp.client.manager.config.ClientConfig;
import com.peldelia.emp.stub.PushRegisterServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetTheStartsBindingToWps() {
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void aBootSubscribesTheServiceAndAMessageOnTheBrokerIsFetchedAndStored() throws Exception {
        // Binding port 0 takes a free port from the system; the socket closes again before the
        // broker binds it.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Uses the broker at its usual install path if it exists, else looks the name up on PATH;
        // its output goes to target/mosquitto.log.
        String bin = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        Process broker = new ProcessBuilder(bin, "-p", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(new File("target/mosquitto.log")).start();
        PushRegisterServer server = new PushRegisterServer();
        try {
            // Tries to connect every 100 ms until the broker listens; the 52nd failure, about 5 s
            // in, rethrows and fails the test.
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (java.io.IOException e) {
                    if (i > 50) throw e;
                    Thread.sleep(100);
                }
            }
            ClientConfig config = ConfigManager.getClientConfig();
            config.setAppUrl(server.getUrl());
            config.setMessageServerAddress("127.0.0.1");
            config.setMessageServerPort(String.valueOf(port));
            ConfigManager.saveClientConfig(config);

            DBAdapter db = new DBAdapter(app);
            db.open(); // the table exists before the service's thread writes

            ((EmpApplication) app).onCreate(); // the app's process starts at boot, its server set
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            // The boot broadcast's receiver started PushService, and that same intent is reused to
            // build the service below.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(PushService.class.getName(), started.getComponent().getClassName());
            String token = null;
            // The token lands in the msgInfo preferences only after some delay, so it is polled
            // for up to 100 × 50 ms = 5 s.
            for (int i = 0; i < 100 && token == null; i++) {
                Thread.sleep(50);
                token = app.getSharedPreferences("msgInfo", 0).getString("tokenId", null);
            }
            // create and then startCommand with start id 1 run the service's lifecycle in the
            // order the system would.
            ServiceController<PushService> service = Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);

            // The record is on the server before the publish, so it is there whenever the service
            // reacts; the MQTT message on the token's topic carries only "new".
            server.addMessage(token, "hello", "body", "1");
            MqttClient publisher = new MqttClient("tcp://127.0.0.1:" + port, "tester", new MemoryPersistence());
            publisher.connect();
            // retained, so it reaches the service even if it subscribes after this
            publisher.publish(token, "new".getBytes(), 1, true);
            publisher.disconnect();

            // checkExist looks the message up by id and token; the service's thread stores it, so
            // it is polled for up to 150 × 100 ms = 15 s.
            MsgInfo msg = new MsgInfo();
            msg.setMsgId("1");
            msg.setTokenId(token);
            boolean stored = false;
            for (int i = 0; i < 150 && !stored; i++) {
                Thread.sleep(100);
                stored = db.checkExist(msg);
            }
            // The database and service are closed before the assertion, so they are released even
            // when it fails.
            db.close();
            service.destroy();
            assertTrue(stored);
        } finally {
            // finally stops the server and kills the broker process even when a step throws.
            server.stop();
            broker.destroy();
        }
    }

    @Test
    public void backServiceStopsItselfWhenItsTaskFiresAndActionStopStopsIt() throws Exception {
        // actionStart only requests a start whose action is MQTT_CLIENT_ID + ".START"; the
        // controller then builds the service from that intent.
        BackService.actionStart(app);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BackService.MQTT_CLIENT_ID + ".START", start.getAction());
        ServiceController<BackService> controller = Robolectric.buildService(BackService.class, start).create().startCommand(0, 1);
        // The task is a private field, read by reflection so it can run without waiting for the
        // timer.
        Field task = BackService.class.getDeclaredField("task");
        task.setAccessible(true);
        ((Runnable) task.get(controller.get())).run(); // what the timer does after an hour
        // Drains anything the task posted to the main looper before checking that the service
        // stopped itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        // actionStop asks the system to stop the service, which shows up as the next stopped
        // service.
        BackService.actionStop(app);
        assertEquals(BackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
    }
}
