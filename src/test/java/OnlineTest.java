/*
 * Runs the online high score items against a local HighscoreServer, whose port is written into a
 * JAD file that the emulator reads for its properties. The tests run in name order against the
 * server's lists. First they check an empty list, then an upload after a game that entered the
 * table, then a list that includes a score added on the server. Last come a refused answer and a
 * stopped server.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;

import com.sun.net.httpserver.HttpContext;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class OnlineTest
{
	/**
	 * Shared by all tests; its names and scores lists hold what has been uploaded.
	 */
	private static HighscoreServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 lets the system pick a free port, which is then read back for the URL.
		server = new HighscoreServer( 0 );
		File jad = File.createTempFile( "tomandjerry", ".jad" );
		jad.deleteOnExit();
		FileWriter out = new FileWriter( jad );
		out.write( "ms-highscoreUpload: 1\n"
			+ "ProvisionX-Highscore-Url: http://localhost:" + server.http.getAddress().getPort() + "/highscores\n"
			+ "ProvisionX-Highscore-gameCode: tomandjerry\nProvisionX-Highscore-portalCode: local\n" );
		out.close();
		Phone.start( "--rms", "memory", "--propertiesjad", jad.getPath() );
	}

	/** Chooses an item of the high-score menu and answers the panel's lines. */
	private static String[] online( String item )
	{
		Phone.choose( "High scores" );
		Phone.choose( item );
		Phone.waitFor( "the answer", () -> GameScreen.state == 15 && Phone.screen.panelPhase == 2, 10000 );
		String[] lines = (String[])Phone.get( Phone.screen, "messageLines" );
		Phone.press( Phone.SOFT_RIGHT );
		Phone.waitMenu();
		Phone.press( Phone.SOFT_RIGHT );
		Phone.waitMenu();
		return lines;
	}

	@Test
	public void a_onlineShowsAnEmptyListWhileTheServerHoldsNoScore()
	{
		// With nothing on the server the panel holds a single empty line.
		assertArrayEquals( new String[]{ "" }, online( "Online" ) );
	}

	@Test
	public void b_anUploadAfterAGameThatMadeTheTableShowsItsRankAndTheList()
	{
		// Before any game has entered the table there is nothing to send, and the server stays
		// empty.
		assertEquals( "No new score to upload.", online( "Upload score" )[0] );
		assertTrue( server.scores.isEmpty() );

		// A score of 700 and state 40 bring up the name form as a finished game would.
		GameScreen2.score = 700;
		GameScreen.state = 40;
		Phone.enterName( "Spike" );
		Phone.waitFor( "the table", () -> GameScreen.state == 15 && Phone.screen.panelPhase == 2, 5000 );
		Phone.press( Phone.FIRE );
		Phone.waitMenu();

		String[] lines = online( "Upload score" );
		// The answer is the rank line, a blank line and then the list.
		assertEquals( "Your rank: 1", lines[0] );
		assertEquals( "", lines[1] );
		assertEquals( "1. Spike 700", lines[2] );
		assertEquals( "Spike", server.names.get( 0 ) );
		assertEquals( 700, (int)server.scores.get( 0 ) );

		// A second upload with no new game sends nothing, so the server keeps one score.
		assertEquals( "a score already sent is not sent again", "No new score to upload.", online( "Upload score" )[0] );
		assertEquals( 1, server.scores.size() );
	}

	@Test
	public void c_onlineListsWhatWasUploaded()
	{
		server.names.add( 0, "Butch" );
		server.scores.add( 0, 900 );
		Phone.set( Phone.screen, "hasUploadResult", false ); // as at the next start
		String[] lines = online( "Online" );
		assertEquals( "1. Butch 900", lines[0] );
		assertEquals( "2. Spike 700", lines[1] );
	}

	@Test
	public void d_aRefusalOrNoServerIsAFailedConnection() throws Exception
	{
		// the server answers, but with a response code other than 1
		ByteArrayOutputStream refusal = new ByteArrayOutputStream();
		DataOutputStream answer = new DataOutputStream( refusal );
		answer.writeLong( 0 );
		answer.writeInt( 0 );
		// Serves 12 bytes, a long and an int, both 0, to every request on this path.
		HttpContext refusing = server.http.createContext( "/highscores", exchange -> {
			exchange.sendResponseHeaders( 200, refusal.size() );
			exchange.getResponseBody().write( refusal.toByteArray() );
			exchange.close();
		} );
		Phone.set( Phone.screen, "hasUploadResult", false );
		assertEquals( "Connection failed.", online( "Online" )[0] );
		// Removes the refusing handler before the server is stopped below.
		server.http.removeContext( refusing );

		// With the server stopped the request cannot connect at all, and the panel shows the same
		// message.
		server.http.stop( 0 );
		Phone.set( Phone.screen, "hasUploadResult", false );
		assertEquals( "Connection failed.", online( "Online" )[0] );
	}
}
