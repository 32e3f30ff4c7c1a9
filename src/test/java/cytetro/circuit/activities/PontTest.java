/*
 * Calls the base tasks of the "Android" bridge the way the page script would, and checks the page
 * loads, callbacks, dialogs, intents and view states they cause. Each test starts a host with a
 * granted first argument, and reads a journal whose lines name the target WebView or event
 * followed by its URL or text. Modules are folders under Data.currentFolder, built by a helper
 * with an index page and a left menu.
 */
package cytetro.circuit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

import cytetro.circuit.stubs.Hote;
import cytetro.circuit.stubs.OmbreWebView;

// les tâches de base du pont "Android", appelées comme le script de la page les appelle
@RunWith( RobolectricTestRunner.class )
public class PontTest {

    private Hote hote;

    @After
    public void finir() throws Exception {
        hote.finir();
    }

    @Before
    public void demarrer() throws Exception {
        hote = Hote.demarrer( true, null );
    }

    /**
     * Creates the minimal module that loadModule needs: a folder named by id holding index.html
     * and menuGauche.html.
     */
    private void module( String id ) throws Exception {
        new File( Data.currentFolder + id ).mkdirs();
        new FileWriter( Data.currentFolder + id + "/index.html" ).append( "<p>module</p>" ).close();
        new FileWriter( Data.currentFolder + id + "/menuGauche.html" ).append( "<p>menu</p>" ).close();
    }

    @Test
    public void demarrageChargeLesPagesEtLePont() {
        assertTrue( hote.aVu( "webMain file:///android_asset/html/appli/app.html" ) );
        assertTrue( hote.aVu( "webGauche file:///android_asset/menuGauche.html" ) );
        // The page learns the storage folder from a setPath call with Data.currentFolder quoted.
        assertTrue( hote.aVu( "webMain javascript:setPath('" + Data.currentFolder + "')" ) );
        WebView web = hote.main.findViewById( R.id.webMain );
        // The object named "Android" must be the InterfaceWeb type, because the other tests call
        // its methods by name.
        assertTrue( shadowOf( web ).getJavascriptInterface( "Android" ) instanceof CtrlMain.InterfaceWeb );
        // l'app n'est pas débogable : ses WebView ne s'ouvrent pas au débogage à distance
        assertFalse( OmbreWebView.debogage );
    }

    @Test
    public void moduleOuvertOuManquant() throws Exception {
        module( "visite" );
        hote.appeler( "loadModule", "visite", "Visite" );
        assertTrue( hote.aVu( "webModule file:///" + Data.currentFolder + "visite/index.html" ) );
        assertTrue( hote.aVu( "webGauche file:///" + Data.currentFolder + "visite/menuGauche.html" ) );
        // Opening a module resumes its page and makes the module view visible.
        assertTrue( hote.aVu( "webModule javascript:native_onResume()" ) );
        assertEquals( View.VISIBLE, hote.main.findViewById( R.id.webModule ).getVisibility() );

        hote.appeler( "loadModule", "absent", "Absent" );
        // A missing folder gives both a page callback and a toast, and the id is passed back in
        // quotes.
        assertTrue( hote.aVu( "webModule javascript:errorOpenModule( 'absent' )" ) );
        assertTrue( hote.aVu( "toast Impossible d'ouvrir cette application" ) );
    }

    @Test
    public void pagesPrincipaleEtGauche() throws Exception {
        hote.appeler( "loadMainPage", "page2.html", "cbMain" );
        // A relative page name is resolved against Data.currentFolder, and the callback runs on
        // the main page.
        assertTrue( hote.aVu( "webMain file://" + Data.currentFolder + "page2.html" ) );
        assertTrue( hote.aVu( "webMain javascript:cbMain()" ) );
        hote.appeler( "loadLeftPage", "file:///android_asset/menu2.html", "cbGauche" );
        assertTrue( hote.aVu( "webGauche file:///android_asset/menu2.html" ) );
        // loadLeftPage loads only the left view, yet its callback still runs on webMain, not on
        // webGauche.
        assertFalse( hote.aVu( "webMain file:///android_asset/menu2.html" ) );
        assertTrue( hote.aVu( "webMain javascript:cbGauche()" ) );
    }

    @Test
    public void tiroirsEtRetour() throws Exception {
        DrawerLayout tiroirs = hote.main.findViewById( R.id.drawer_layout );
        hote.appeler( "openLeftPage" );
        // The 500 ms waits let the drawer open and close before its state is read.
        hote.attendre( 500 );
        assertTrue( tiroirs.isDrawerOpen( Gravity.START ) );
        // Clearing the journal makes the next native_onBack check see only the back presses below.
        hote.journal.clear();
        hote.retour();
        hote.attendre( 500 );
        assertFalse( tiroirs.isDrawerOpen( Gravity.START ) );
        // The first back press only closes the drawer and is not passed to the page; the second
        // one is.
        assertFalse( hote.aVu( "webMain javascript:native_onBack();" ) );
        hote.retour();
        assertTrue( hote.aVu( "webMain javascript:native_onBack();" ) );
    }

    @Test
    public void navigateurOuvertPuisFerme() throws Exception {
        View navigateur = hote.main.findViewById( R.id.webBrowser );
        hote.appeler( "openWebview", "https://exemple.fr/" );
        assertEquals( View.VISIBLE, navigateur.getVisibility() );
        assertTrue( hote.aVu( "webBrowser https://exemple.fr/" ) );
        hote.appeler( "closeWebview" );
        assertEquals( View.GONE, navigateur.getVisibility() );

        hote.appeler( "openWebview", "https://exemple.fr/" );
        hote.retour();
        assertEquals( View.GONE, navigateur.getVisibility() );
        // Back with the browser open hides it and also sends native_onBack to the main page.
        assertTrue( hote.aVu( "webMain javascript:native_onBack();" ) );
    }

    @Test
    public void pauseReprise() throws Exception {
        hote.pause();
        assertTrue( hote.aVu( "webMain javascript:native_onPause()" ) );
        assertTrue( hote.aVu( "webGauche javascript:native_onPause()" ) );
        hote.appeler( "showMessage", "Titre", "Arrivé en pause", "cbMessage" );
        // A message asked for while paused is not shown yet; it is held and appears on resume.
        assertFalse( hote.aVu( "dialogue" ) );
        hote.attendre( 10100 );
        hote.reprendre();
        assertTrue( hote.aVu( "webMain javascript:native_onResume()" ) );
        assertTrue( hote.aVu( "dialogue Titre : Arrivé en pause [Ok]" ) );
        hote.bouton( true );
        hote.pause();
        hote.attendre( 10100 );
        hote.reprendre();
        // After the held dialog is answered, a later pause and resume does not show it again, so
        // the count stays at 1.
        assertEquals( 1, hote.journal.stream().filter( l -> l.startsWith( "dialogue Titre" ) ).count() );
    }

    @Test
    public void messagesEtConfirmations() throws Exception {
        hote.appeler( "showMessage", "Info", "Bonjour", "cbOk" );
        assertTrue( hote.aVu( "dialogue Info : Bonjour [Ok]" ) );
        hote.bouton( true );
        assertTrue( hote.aVu( "webMain javascript:cbOk()" ) );
        hote.appeler( "showConfirm", "Question", "Sûr ?", "cbOui", "cbNon" );
        // Dialog lines list the title, then the message, then one bracket per button; a confirm
        // has [Ok] and [Annuler].
        assertTrue( hote.aVu( "dialogue Question : Sûr ? [Ok] [Annuler]" ) );
        hote.bouton( false );
        assertTrue( hote.aVu( "webMain javascript:cbNon()" ) );
        // Cancelling calls only the second callback; the first one is never called.
        assertFalse( hote.aVu( "webMain javascript:cbOui()" ) );
    }

    @Test
    public void fichiersEtLangue() throws Exception {
        hote.appeler( "writeFile", "n.txt", "l'été" );
        hote.appeler( "readFile", "n.txt", "cb" );
        // The apostrophe comes back escaped with a backslash, so l'été reaches the page as
        // 'l\'été' inside the quoted call.
        assertTrue( hote.aVu( "webMain javascript:cb('l\\'été')" ) );
        hote.appeler( "getDeviceLangage", "cbLangue" );
        assertTrue( hote.aVu( "webMain javascript:cbLangue( 'en' );" ) );
        // The language is sent to both the main and the left pages; under Robolectric's default
        // locale it is 'en'.
        assertTrue( hote.aVu( "webGauche javascript:cbLangue( 'en' );" ) );
    }

    @Test
    public void deconnexion() throws Exception {
        module( "visite" );
        hote.appeler( "loadModule", "visite", "Visite" );
        hote.appeler( "logOut", true );
        assertTrue( hote.aVu( "dialogue Quitter : Souhaitez-vous quitter ? [Ok] [Annuler]" ) );
        hote.journal.clear();
        hote.bouton( true );
        // After confirming, 700 ms pass before the menu reset and page switch are checked.
        hote.attendre( 700 );
        assertTrue( hote.aVu( "webGauche file:///android_asset/menuGauche.html" ) );
        assertTrue( hote.aVu( "webMain javascript:native_onResume()" ) );
        assertTrue( hote.aVu( "webModule javascript:native_onPause()" ) );
        // Logging out pauses and hides the module view, restores the default left menu and resumes
        // the main page.
        assertEquals( View.GONE, hote.main.findViewById( R.id.webModule ).getVisibility() );
    }

    @Test
    public void intentionsDuTelephone() throws Exception {
        hote.appeler( "appeler", "0102030405" );
        // Each phone action is checked only by the intent action and data the host logs, without
        // any app handling them.
        assertTrue( hote.aVu( "activité android.intent.action.DIAL tel:0102030405" ) );
        hote.appeler( "partager", "Sujet", "Corps" );
        assertTrue( hote.aVu( "activité android.intent.action.CHOOSER" ) );
        hote.appeler( "envoyerMail", "ana@example.org" );
        // The e-mail address is passed as a String array extra, so the journal shows the array's
        // type name, not the address.
        assertTrue( hote.aVu( "activité android.intent.action.SEND android.intent.extra.EMAIL=[Ljava.lang.String;" ) );
        hote.appeler( "openWebSite", "https://exemple.fr/" );
        assertTrue( hote.aVu( "activité android.intent.action.VIEW https://exemple.fr/" ) );
    }
}
