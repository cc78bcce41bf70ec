/*
 * Stand-in host, not part of the app: starts and stops the stand-in servers that the app reaches on 127.0.0.1
 * (the ports are the ones the app's settings and the stand-ins' data files name), reading their data from stubs/,
 * and gives the phone its address book (stubs/contacts).
 */
package stubs.host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.contacts.ContactsStandIn;
import stubs.money.MoneyServer;
import stubs.operator.OperatorStandIn;
import stubs.pictures.PictureServer;
import stubs.topup.TopUpServer;

final class StandIns {

    private static OperatorStandIn operator;
    private static TopUpServer topUp;
    private static MoneyServer money;
    private static PictureServer pictures;

    private StandIns() {
    }

    static void start() throws Exception {
        operator = new OperatorStandIn(8090, 5060, new File("stubs/java/stubs/operator"));
        topUp = TopUpServer.start(9500, Paths.get("stubs/java/stubs/topup/topup-data.txt"));
        money = MoneyServer.start(9600, Paths.get("stubs/java/stubs/money/money-data.txt"));
        pictures = new PictureServer(Paths.get("stubs/java/stubs/pictures/pictures.txt"),
                Files.createTempDirectory("pictures"));
        pictures.onStored = operator.sipSwitch::pictureChanged;
        pictures.accounts = user -> operator.sipSwitch.account(user) == null ? null : operator.sipSwitch.account(user).password;
        pictures.start();
        ContactsStandIn.install(new File("stubs/java/stubs/contacts/contacts.txt"));
    }

    static void stop() throws Exception {
        pictures.close();
        money.close();
        topUp.close();
        operator.close();
    }
}
