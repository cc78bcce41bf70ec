/*
 * Masks each money-server request with MoneyRequestFactory.xorWithRandomKey and writes it to an
 * open socket; sendLogin first builds the login request, taking the user name from the shared
 * static userName.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;

/**
 * Writes requests to the money server, each masked with MoneyRequestFactory.xorWithRandomKey.
 */
public class MoneySocketSender {

    public static String userName = "";

    public static void sendLogin(Socket socket, String clientId, String secret) {
        Log.v("LogMobileMoney", "sendLoginRequest:");
        send(socket, MoneyRequestFactory.buildLoginRequest(clientId, secret, userName));
    }

    public static void send(Socket socket, byte[] request) {
        try {
            socket.getOutputStream().write(MoneyRequestFactory.xorWithRandomKey(request));
            socket.getOutputStream().flush();
        } catch (IOException e) {
            // Write failures are only logged, so the caller is never told the request did not go
            // out.
            e.printStackTrace();
            Log.e("LogMobileMoney", "while writing socket closed!!");
        }
    }
}
