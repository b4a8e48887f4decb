/*
 * Stand-in for the game's online high-score server, which can't be had: a
 * plain Java program that reads the requests GameScreen.buildUploadRequest and
 * sendHighscoreUpload write, keeps the scores it is sent in memory and answers
 * in the form sendHighscoreUpload reads. It listens on localhost, on the port
 * given as its argument (8642 when none is given).
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HighscoreServer
{
	/** The key the game masks the request's payload with (GameScreen.XOR_KEY). */
	private static final byte[] XOR_KEY = "XOR_KEY_PLACEHOLDER".getBytes();

	private static final int REQUEST_UPLOAD_SCORE = 1;

	/** Names and scores sent, best first. */
	public final List<String> names = new ArrayList<String>();
	public final List<Integer> scores = new ArrayList<Integer>();

	public final HttpServer http;

	public HighscoreServer( int port ) throws IOException
	{
		http = HttpServer.create( new InetSocketAddress( "localhost", port ), 0 );
		http.createContext( "/", this::answer );
		http.start();
	}

	public static void main( String[] args ) throws IOException
	{
		HighscoreServer server = new HighscoreServer( args.length > 0 ? Integer.parseInt( args[0] ) : 8642 );
		System.out.println( "High-score stand-in on http://localhost:" + server.http.getAddress().getPort() + "/" );
	}

	private synchronized void answer( HttpExchange exchange ) throws IOException
	{
		byte[] data = readAll( exchange.getRequestBody() );
		DataInputStream request = new DataInputStream( new java.io.ByteArrayInputStream( data ) );
		int action = request.readInt();
		request.readUTF(); // portal code
		request.readUTF(); // game code
		int payloadStart = data.length - request.available();

		for(int i = payloadStart;i < data.length;i++)
			data[i] ^= XOR_KEY[i % XOR_KEY.length];
		request = new DataInputStream( new java.io.ByteArrayInputStream( data, payloadStart, data.length - payloadStart ) );
		request.readUTF(); // "playerName"
		String name = request.readUTF();
		request.readUTF(); // "score"
		String score = request.readUTF();

		int rank = -1;
		if( action == REQUEST_UPLOAD_SCORE )
		{
			int value = Integer.parseInt( score );
			rank = 0;
			while( rank < scores.size() && scores.get( rank ) >= value )
				rank++;
			names.add( rank, name );
			scores.add( rank, value );
			rank++;
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream answer = new DataOutputStream( bytes );
		answer.writeLong( System.currentTimeMillis() );
		answer.writeInt( 1 );
		answer.writeInt( rank );
		answer.writeUTF( "" );
		int count = Math.min( 10, scores.size() );
		answer.writeInt( count );
		for(int i = 0;i < count;i++)
		{
			answer.writeUTF( names.get( i ) );
			answer.writeUTF( Integer.toString( scores.get( i ) ) );
		}
		exchange.sendResponseHeaders( 200, bytes.size() );
		exchange.getResponseBody().write( bytes.toByteArray() );
		exchange.close();
	}

	private static byte[] readAll( InputStream in ) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		for(int n;(n = in.read( buf )) != -1;)
			out.write( buf, 0, n );
		return out.toByteArray();
	}
}
