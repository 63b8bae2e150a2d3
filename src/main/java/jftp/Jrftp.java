/*
 * Mirrors a remote FTP directory tree into a local folder using two non-blocking NIO channels kept
 * in static fields: socketChannel for control commands and socketPASV for each passive-mode data
 * transfer. main parses the arguments, calls connect_to_ftp until the control channel is
 * connected, then calls backup_data until it returns "OK". backup_data works one directory at a
 * time: it sends PASV, parses the port with GetPassivePort, opens the data channel with
 * create_passive_socket, sends MLSD and reads the listing with get_passive_response. For each
 * listed file whose local copy is missing or differs in length, it repeats PASV and sends RETR,
 * then download_file saves the bytes; each listed directory is handled by a recursive call. Every
 * read is polled with 1 ms sleeps, and a reply is taken as finished after a run of empty polls, so
 * the adaptive counters below set how long each call waits.
 */
package jftp;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Simple non-blocking FTP download only tool. 
 * Usage:
     destination_folder target_folder hostname user password [-p(optional) port] [-s(skip file or directory optional) directory1 directory2 file1 file2 ... file_N]
 */
public class Jrftp {
    
    /**
     * Empty 1 ms polls get_response_command allows in each of its two idle windows. It shrinks by
     * 10% on every third call without late data, for example 500 to 450 to 405, and connect_to_ftp
     * resets it to 500.
     */
    static int TRY_TIMES=500;//CHECKING TIME
    /**
     * Empty polls download_file allows before giving up on the data channel; send_command also
     * uses it as the limit of its fallback wait when a command got no reply.
     */
    static int DOWNLOAD_TIMEOUT=5000;//DOWNLOAD TIME
    /**
     * Failed finishConnect polls, 1 ms apart, allowed per connect loop for both the control and
     * the data channel.
     */
    static int TRY_TIMES_CONNECTION=5000;//CHECKING CONNECTION TIME
    /**
     * Idle window of get_passive_response: it shrinks by 10% like TRY_TIMES and grows by 20%
     * whenever listing data arrives after the first window has run out.
     */
    static int TRY_TIMES_PASSIVE=500;//CHECKING TIME PASSIVE MODE
    /**
     * Idle window of send_command: it shrinks by 10% after more than SUCCES_COUNTER quick replies
     * and grows by 20% when a reply is still arriving during the confirming window.
     */
    static int TRY_TIMES_BEFORE_BREAK=500;//CHECK BUFFER
    /**
     * Success counters for the three adaptive windows; once one exceeds SUCCES_COUNTER, its window
     * is shrunk and the counter is reset to 0.
     */
    static int TRY_TIMES_SUCCESS=0;
    static int TRY_TIMES_BEFORE_BREAK_SUCCESS=0;
    static int TRY_TIMES_PASSIVE_SUCCESS=0;
    
    /**
     * Growth is only applied while a window is below its cap, so the last step can pass it: 2900
     * grows by 580 to 3480.
     */
    static int MAX_TRY_TIMES=3000;//MAX TRIES
    static int MAX_TRY_TIMES_BEFORE_BREAK=3000;//MAX TRIES
    static int MAX_TRY_TIMES_PASSIVE=3000;//MAX TRIES
    
    /**
     * Shrinking is only applied while a window is above its floor, so the last step can go under
     * it: 160 shrinks by 16 to 144.
     */
    static int MIN_TRY_TIMES=150;//MIN TRIES
    static int MIN_TRY_TIMES_BEFORE_BREAK=150;//MIN TRIES
    static int MIN_TRY_TIMES_PASSIVE=150;//MIN TRIES
    
    /**
     * A counter must exceed this value, so at least three quick replies in a row are needed before
     * a window shrinks.
     */
    static int SUCCES_COUNTER=2;
    /**
     * Percentages for the adaptive steps: shrink by MIN_TIME_PERCENTAGE, grow by
     * MAX_TIME_PERCENTAGE, using integer division.
     */
    static int MIN_TIME_PERCENTAGE=10;
    static int MAX_TIME_PERCENTAGE=20;
    /**
     * Once the reconnection delay goes above this many milliseconds, it is reset to 0 after that
     * wait.
     */
    static int MAX_RECONNECTION_TIME_DELAY=300000;
    /**
     * Pause in milliseconds after each downloaded file, before the next line of the listing is
     * processed.
     */
    static int TASK_OK_IDLE=100;
    /**
     * Backoff in milliseconds before a reconnection. connect_to_ftp adds 5000 on every call after
     * the first, and each finished download or directory removes 10%, for example 10000 to 9000.
     */
    static int reconnection_time=0;
    /**
     * Number of connect_to_ftp calls; main subtracts one when it reports the result.
     */
    static int tries=0;
    /**
     * Exact remote paths to skip. They are compared with a directory's remote_path and with
     * remote_path+"/"+name for files, with no pattern matching.
     */
    static String[] skips;//List of files avoid download 
    static int nskips=0;//Number of files avoid download 
    static String CURRENT_OS="";//Current operative system
    static SocketChannel socketPASV;//Passive socket
    static SocketChannel socketChannel;//FTP standard socket
    /**
     * Set once, by the first backup_data call; remote_replace keeps the top remote path, which is
     * stripped from every deeper remote path.
     */
    static String root_folder="";//backup folder
    static String remote_replace="";//remote backup folder
    
    /**
     * Extract FTP passive mode port from reply.
     * 
     * @param dati reply
     * @return FTP passive mode port
     */
    public static int GetPassivePort(String dati) {
		// Counts ',' and ')' as separators: the digits after the fourth separator are the port's
		// high byte and the digits after the fifth are the low byte. For "(10,0,0,5,19,137)", HHS
		// is "19" and HLS is "137", giving 19*256+137 = 5001. The address part of the reply is not
		// used; callers connect to the same host as the control channel.
		int counter=0;
		String HHS="";
		String HLS="";
                for (int x=0;x<dati.length();x++) {
                    // Characters before the first comma, such as the reply code and text, are
                    // counted under 0 and dropped, and so is anything after ')'.
                    if ((dati.charAt(x)==',') || (dati.charAt(x)==')')) {
                        counter++;
                    } else {
               			if (counter==4) {
                        	HHS+=dati.charAt(x);
                        }
                		if (counter==5) {
                		HLS+=dati.charAt(x);
                        }
                    }
			    }
                // Returns -1 for a reply with fewer than five separators or an empty byte field,
                // for example an error reply to PASV; non-digit characters inside a field make
                // parseInt throw instead.
                if ((counter<5) || (dati.length()==0) || (HHS.length()==0) || (HLS.length()==0)) {
                    return -1;
                } else {
			        return (Integer.parseInt(HHS)*256)+Integer.parseInt(HLS);
                }
	}
    
    /**
     * Send FTP command
     * @param CMD FTP command
     * @return Server reply
     */
    public static String send_command(String CMD) {
        try {
        
            // Applies any pending shrink of the idle window before the new command is sent, so the
            // new value takes effect for this reply.
            if (TRY_TIMES_BEFORE_BREAK_SUCCESS>SUCCES_COUNTER) {
                TRY_TIMES_BEFORE_BREAK_SUCCESS=0;
                if (TRY_TIMES_BEFORE_BREAK>MIN_TRY_TIMES_BEFORE_BREAK) {
                    TRY_TIMES_BEFORE_BREAK-=((TRY_TIMES_BEFORE_BREAK*MIN_TIME_PERCENTAGE)/100);
                }
            }
            String the_message="";
            ByteBuffer buf = ByteBuffer.allocate(1024*10);
            int bytesRead = 0;
            long readen=0;
            // Drains text already waiting on the control channel, such as a transfer-complete
            // reply left over from MLSD, so it is not mistaken for the reply to this command. It
            // is printed but not returned.
            while((bytesRead = socketChannel.read(buf)) > 0) {
				readen+=bytesRead;
                for(int v=0;v<bytesRead;v++){
                  the_message+=((char)buf.get(v));
                }
                // flip puts the position back at 0, so the next read fills the buffer from index
                // 0, which is where the absolute get(v) loop reads from.
                buf.flip();
            }
            if (readen>0) {System.out.print("Response ("+readen+" bytes): "+the_message);}
            int opsuccess=0;
            char last_char=0;
            readen=0;
            the_message="";
            int ttry=0;
		    System.out.println("SENDING COMMAND: "+CMD);
                    
                    
                // The command must fit in 10 KB; it is written in blocking mode so that the loop
                // ends only after every byte has been sent.
                ByteBuffer bufW=ByteBuffer.allocate(1024*10);
                bufW.put(CMD.getBytes(StandardCharsets.UTF_8));
                bufW.flip();
                socketChannel.configureBlocking(true);
                while(bufW.hasRemaining()){
                  socketChannel.write(bufW);
                }
                // Back to non-blocking mode, because the reply loop below detects the end of a
                // reply by counting reads that return 0.
                socketChannel.configureBlocking(false);
    
                buf = ByteBuffer.allocate(1024*10);
                // Detects the end of a reply in two stages. After one idle window ending in '\n',
                // opsuccess becomes 1 and a second window confirms it. If nothing arrives during
                // that window, the reply counts as quick. If more bytes arrive, opsuccess goes
                // above 1, the success count is reset and the window grows by 20%.
                while(true){
                    bytesRead = socketChannel.read(buf);
                    if(bytesRead > 0) {
                        for(int v=0;v<bytesRead;v++){
                            the_message+=((char)buf.get(v));
                            last_char=((char)buf.get(v));
                            readen++;
                        }
    	            	buf.flip();
                        ttry=0;Thread.sleep(1);
                        if (opsuccess>0) {opsuccess++;}
                    } else {ttry++;Thread.sleep(1); 
                        // With a 500-poll window, about 500 ms of silence must pass before the
                        // reply is checked.
                        if (ttry<TRY_TIMES_BEFORE_BREAK) {continue;}
                        if ((last_char == '\n')&&(opsuccess==0)) {
                            ttry=0;opsuccess++;
                            continue;
                        }
                        if ((last_char == '\n')&&(opsuccess>0)) {
                            if (opsuccess==1) {
                                TRY_TIMES_BEFORE_BREAK_SUCCESS++;
                                break;
                            } else {
                                TRY_TIMES_BEFORE_BREAK_SUCCESS=0;
                            }if (TRY_TIMES_BEFORE_BREAK<MAX_TRY_TIMES_BEFORE_BREAK){
                                TRY_TIMES_BEFORE_BREAK+=((TRY_TIMES_BEFORE_BREAK*MAX_TIME_PERCENTAGE)/100);
                            }
                            break;
                        }
                    }
                    // Hard stop after four windows of silence, for example 2000 polls, for a reply
                    // that does not end in '\n' or never arrives.
                    if (ttry>=(TRY_TIMES_BEFORE_BREAK*4)) {
                        break;
                    }
                }
             
			// Nothing at all arrived: keeps waiting until a '\n'-terminated reply has been idle
			// for one window, or until DOWNLOAD_TIMEOUT empty polls have passed.
			if (readen==0) {
			    ttry=0;
			    while(true) {
                    Thread.sleep(1);
                    ttry++;
                    bytesRead = socketChannel.read(buf);
                    if(bytesRead > 0) {
                        for(int v=0;v<bytesRead;v++){
                            the_message+=((char)buf.get(v));
                            last_char=((char)buf.get(v));
                            readen++;
                        }
                    	buf.flip();
                        ttry=0;
                    }
				
					if ((ttry>=TRY_TIMES_BEFORE_BREAK)&&(last_char == '\n')) {break;}
					if (ttry>=DOWNLOAD_TIMEOUT) {break;}
			    }
      		}
            // Returns only the reply to this command; the drained text is not included, and an
            // empty string means no reply came in time.
            if (readen>0) {System.out.print("Reply ("+readen+" bytes): "+the_message);}
            return the_message;
	    }
	    catch (Exception e) {
	    	System.out.println("ERROR 1 "+e.getMessage());
	    	return("ERROR");
	    }
    }
    
    /**
     * Wait for command response without sending commands.
     * @return reply the Server reply
     */
    public static String get_response_command() {
        try {
        // The counter is incremented on every call and reset only when late data arrives, so
        // without late data the window shrinks on the fourth, seventh, tenth call and so on.
        if (TRY_TIMES_SUCCESS>SUCCES_COUNTER) {
             TRY_TIMES_SUCCESS=0;
            if (TRY_TIMES>MIN_TRY_TIMES){
                TRY_TIMES-=((TRY_TIMES*MIN_TIME_PERCENTAGE)/100);
            }
        }
        TRY_TIMES_SUCCESS++;
            
        String the_message="";
        int bytesRead=0;
        int ttry=0;

        ByteBuffer buf = ByteBuffer.allocate(1024*10);
        long readen=0;
        // Reads until one idle window passes, then waits a second window for late data. The call
        // ends only after a full idle window with nothing read, so with no reply it returns ""
        // after about two windows.
        while(true) {
            bytesRead = socketChannel.read(buf);
            if(bytesRead > 0) {
				readen+=bytesRead;
                for(int v=0;v<bytesRead;v++){
                    the_message+=((char)buf.get(v));
                }
                buf.flip();ttry=0;
            } else {
                ttry++;Thread.sleep(1);if (ttry<TRY_TIMES) { continue;}
                ttry=0;
                while(true) {
                    bytesRead = socketChannel.read(buf);
                    if(bytesRead > 0) {
                        readen+=bytesRead;
                        for(int v=0;v<bytesRead;v++) {
                            the_message+=((char)buf.get(v));
                        }
                        // Data arriving during the second window marks this reply as late, which
                        // delays the next shrink.
                        buf.flip();ttry=0;TRY_TIMES_SUCCESS=0;
                    } else {
                        ttry++;Thread.sleep(1);if (ttry<TRY_TIMES) { continue;}
                        break;
                    }
                }
                break;
            }
        }
        if (readen>0) {System.out.print("Response ("+readen+" bytes): "+the_message);}
        return the_message;
    } catch (Exception e) {
            System.out.println("ERROR 2 "+e.getMessage());
            return("ERROR");
    }
    }
   
    /**
     * Create a Non-blocking socket for passive mode. 
     * @param port passive mode port
     * @param host FTP server
     * @return socket
     */
    public static SocketChannel create_passive_socket(int port,String host) {
        // Replaces the data channel and returns the same object it stores in socketPASV. It may
        // return an unconnected channel after TRY_TIMES_CONNECTION polls, so callers must check
        // isConnected. socketPASV must already be non-null; main opens an unconnected channel at
        // start for this reason.
        try {
        int ttry=0;
        System.out.println("Connecting to the FTP server on port " + port);
	
        if (socketPASV.isConnected()) {
            socketPASV.close();
        }
        if (socketPASV.isConnectionPending()) {
            socketPASV.close();
        }
        // A fresh channel is needed for each transfer, because each PASV reply gives a new port
        // and the server closes the data connection after each transfer.
        socketPASV = SocketChannel.open();
        socketPASV.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
        socketPASV.setOption(StandardSocketOptions.TCP_NODELAY, true);
        socketPASV.configureBlocking(false);
        socketPASV.connect(new InetSocketAddress(host, port));
        
        // finishConnect throws if the connection is refused; the catch below then returns the new,
        // unconnected channel.
        while(!socketPASV.finishConnect()){
	        Thread.sleep(1);
			ttry++;
	    	if (ttry>TRY_TIMES_CONNECTION) {break;}
	    } 
        if (socketPASV.isConnected()){System.out.println("Connected!");}
        return socketPASV;
        }
        catch (Exception e) {
        System.out.println("ERROR 3 "+e.getMessage());
        return socketPASV;
        }
    }
    /**
     * Wait for response in passive mode.
     * @return the server reply
     */
    public static String get_passive_response() {
        try {
        // Drains the control channel first; this usually holds the reply to MLSD, which is printed
        // only.
        String the_message="";
        ByteBuffer buf = ByteBuffer.allocate(1024*10);
        long readen=0;int late_data=0;
        int bytesRead=0;
        while((bytesRead = socketChannel.read(buf)) > 0) {readen+=bytesRead;
            for(int v=0;v<bytesRead;v++){
              the_message+=((char)buf.get(v));
            }
            buf.flip();
        } if (readen>0) {System.out.print("Response ("+readen+" bytes): "+the_message);}
        if (TRY_TIMES_PASSIVE_SUCCESS>SUCCES_COUNTER) {
             TRY_TIMES_PASSIVE_SUCCESS=0;
            if (TRY_TIMES_PASSIVE>MIN_TRY_TIMES_PASSIVE){
                TRY_TIMES_PASSIVE-=((TRY_TIMES_PASSIVE*MIN_TIME_PERCENTAGE)/100);
                }
            }
        TRY_TIMES_PASSIVE_SUCCESS++;
        the_message="";
        int bytesRead2=0;
        
        buf = ByteBuffer.allocate(1024*10);
        int ttry=0;
        while(true) {
            bytesRead2 = socketPASV.read(buf);
            if(bytesRead2 > 0) {
                for(int v=0;v<bytesRead2;v++){
                    // Masking with 0xFF maps each byte to one char from 0 to 255, so the
                    // ISO_8859_1 getBytes below gives back the exact bytes before they are decoded
                    // as UTF-8.
                    the_message+=((char)(buf.get(v)&0xFF));
                }
                buf.flip();ttry=0;Thread.sleep(1);
            } else {
                // Same two-window end detection as get_response_command, but here a non-empty
                // second window grows TRY_TIMES_PASSIVE by 20%.
                ttry++;Thread.sleep(1);if (ttry<TRY_TIMES_PASSIVE) { continue;}
                ttry=0;
                    while(true) {
                        bytesRead = socketPASV.read(buf);
                        if(bytesRead > 0) {
                        late_data=1;
                        for(int v=0;v<bytesRead;v++){
                            the_message+=((char)(buf.get(v)&0xFF));
                        }
                    	buf.flip();ttry=0;Thread.sleep(1);
                    } else {
                        ttry++;Thread.sleep(1);if (ttry<TRY_TIMES_PASSIVE) { continue;}
                            if (late_data==1) {
                                TRY_TIMES_PASSIVE_SUCCESS=0;
                                if (TRY_TIMES_PASSIVE<MAX_TRY_TIMES_PASSIVE){
                                    TRY_TIMES_PASSIVE+=((TRY_TIMES_PASSIVE*MAX_TIME_PERCENTAGE)/100);
                                }}
                            // The data channel is closed here, once the listing has been read. The
                            // server's transfer-complete reply stays on the control channel until
                            // the next send_command drains it.
                            socketPASV.close();
                            // MLSD names are UTF-8, so the listing's bytes are decoded as UTF-8.
                            the_message=new String(the_message.getBytes(StandardCharsets.ISO_8859_1),StandardCharsets.UTF_8);
                            System.out.print(the_message);
                            return the_message;
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("ERROR 4 "+e.getMessage());
            return("ERROR");
        }
    }

    /**
     * Create the FTP socket, and login.
     * @param host FTP server
     * @param username
     * @param password
     * @param ServerPort FTP server port
     * @return "OK" or "ERROR"
     */
    public static String connect_to_ftp(String host,String username,String password,int ServerPort) {
        try {
        // Puts every adaptive window and success counter back to its starting value, since a new
        // connection may behave differently from the old one.
        TRY_TIMES=500;
        TRY_TIMES_PASSIVE=500;
        TRY_TIMES_BEFORE_BREAK=500;
        TRY_TIMES_SUCCESS=0;
        TRY_TIMES_BEFORE_BREAK_SUCCESS=0;
        TRY_TIMES_PASSIVE_SUCCESS=0;
            
        // The message shows the delay before this call's increment. The first call does not sleep;
        // later calls sleep 5000, then 10000 ms and so on, until the delay has passed 300000.
        if (reconnection_time>0) {
            System.out.println("Waiting  "+reconnection_time+" milliseconds before connecting ..");
        }
        
        if (tries>0) {
            reconnection_time+=5000;
            if (reconnection_time>0){Thread.sleep(reconnection_time);}
        }
        if (reconnection_time>MAX_RECONNECTION_TIME_DELAY) {reconnection_time=0;}
        tries++;
        
	    int ttry=0;
	    String newData="";
        String reply="";
	    System.out.println("Connecting to the FTP server..");
        // Drops any previous control channel, whether pending or open, before opening a new one.
        if (socketChannel.isConnectionPending()) {
            System.out.println("A connection is already pending..");
            socketChannel.close();
        }
        if (socketChannel.isOpen()) {
            socketChannel.close();
        }
        socketChannel=SocketChannel.open();
        socketChannel.configureBlocking(false);
        socketChannel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
        socketChannel.setOption(StandardSocketOptions.TCP_NODELAY, true);
        socketChannel.connect (new InetSocketAddress (host,ServerPort));
        
        // Up to three rounds of TRY_TIMES_CONNECTION polls; only a timeout in the third round
        // returns "ERROR". A refused connection makes finishConnect throw, which also ends in
        // "ERROR".
        while(!socketChannel.finishConnect()){
            Thread.sleep(1);
        	ttry++;
            if (ttry>TRY_TIMES_CONNECTION) {break;}
        }
		if (!socketChannel.isConnected()) {
			ttry=0;
			while(!socketChannel.finishConnect()) {
				Thread.sleep(1);
    	        ttry++;
                if (ttry>TRY_TIMES_CONNECTION) {
                    break;
                }
            }  
        }
			    
        if (!socketChannel.isConnected()) {
          ttry=0;
          while(!socketChannel.finishConnect()) {
    	    Thread.sleep(1);
    	    ttry++;
            if (ttry>TRY_TIMES_CONNECTION) {
                System.out.println("FTP Connection Error!");
                return "ERROR";
            }
          }
        } 
        System.out.println("Connected to the FTP server.. ");
		
        // Reads the server greeting before the first command, so USER's reply is not mixed with
        // it.
        reply = get_response_command();
        
		// The replies to the login commands are printed but not checked. "OK" means only that the
		// socket connected and the commands were written; main only checks isConnected.
		newData="USER "+username+"\r\n";
       	reply=send_command(newData);
		newData="PASS "+password+"\r\n";
		reply=send_command(newData);
		newData="PWD"+"\r\n";
       	reply=send_command(newData);
		// Binary mode keeps the byte count of each transfer equal to the size fact from MLSD,
		// which download_file compares against.
		newData="TYPE I"+"\r\n";
       	reply=send_command(newData);
		return "OK";
	}
		catch (Exception e) {
           	System.out.println("ERROR 5 "+e.getMessage());
		return "ERROR";
	}
    }
    /**
     * Download file on localpath.
     * @param local_path
     * @param size file size
     * @return operation result
     */
    public static String download_file(String local_path,Long size) {
        FileOutputStream fos=null;
        try {
        // Drains and discards the control channel, usually the reply to RETR, before reading the
        // data channel.
        ByteBuffer buf = ByteBuffer.allocate(1024*10);
        while(socketChannel.read(buf) > 0) {
            buf.flip();
            }
        if (CURRENT_OS.startsWith("Windows")) {
            local_path=local_path.replace("/","\\");
        }
    
        System.out.println("File Download start, size to download: "+size+" bytes");
        long total_size=0;
        int bytesRead2=0;
        // Each read can return up to 900000 bytes; they are copied into the byte array and written
        // to the file in the same order.
        buf = ByteBuffer.allocate(900000);
        fos = new FileOutputStream(local_path);
        int ttry=0;
        byte buffer[] = new byte[900000];
            
        while(true) {
            bytesRead2 = socketPASV.read(buf);
            // The total is checked against the expected size only during an empty poll, so a
            // zero-byte file ends at the first empty poll.
            if(bytesRead2 > 0) {
                total_size+=bytesRead2;
                for(int v=0;v<bytesRead2;v++){
                    buffer[v]=buf.get(v);
                }
                fos.write(buffer,0,bytesRead2);
                buf.flip();ttry=0;
            } else {
                ttry++;Thread.sleep(1);
                // Ends when the byte count reaches the size from the listing, or after
                // DOWNLOAD_TIMEOUT idle 1 ms steps (5000) with nothing read. A short count is
                // an ERROR.
                if ((ttry>=DOWNLOAD_TIMEOUT)||(size.longValue()==total_size)) {break;}
            }
        }
                    
        // The file and the data channel are closed on both outcomes; the transfer-complete reply
        // is read by the caller afterwards.
        fos.close();
        socketPASV.close();
        System.out.println(local_path+" - ("+total_size+" bytes written)");
        // A short or long count returns "ERROR" but keeps the partial file. Its length will not
        // match the listed size, so the next pass downloads it again.
        if (total_size!=size.longValue()) {return "ERROR";}
        // A full download reduces the reconnection backoff by 10%.
        if (reconnection_time>0) {reconnection_time-=((reconnection_time*MIN_TIME_PERCENTAGE)/100);}
        return "OK";
        }
        catch (Exception e) {
            System.out.println("ERROR 6"+e.getMessage());
            try {if (fos!=null) {fos.close();}} catch (Exception c) {}
        return("ERROR");
    }
    }
    
    /**
     * Check that a listed name is a single entry inside its directory.
     * @param name entry name
     * @return true if the name can be joined to the local directory
     */
    private static boolean is_single_name(String name) {
        // Rejects empty names, "." and "..", and names containing '/', so the name joined to
        // directoryName names a direct child of that directory.
        if ((name.length()==0) || name.equals(".") || name.equals("..") || (name.indexOf('/')>=0)) {
            return false;
        }
        // On Windows it also rejects '\\', ':', and a trailing '.' or space.
        if (CURRENT_OS.startsWith("Windows")) {
            if ((name.indexOf('\\')>=0) || (name.indexOf(':')>=0) || name.endsWith(".") || name.endsWith(" ")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Backup method with delta support.
     * @param local_path
     * @param remote_path
     * @param host
     * @param username
     * @param password
     * @param ServerPort FTP server port
     * @return "OK" or "ERROR"
     */
    public static String backup_data(String local_path,String remote_path,String host,String username,String password,int ServerPort) {
    try {
    
        // Only the first, top-level call sets these; recursive calls keep the top values, so every
        // directory maps relative to the same root.
        if (root_folder.length()==0) {
            root_folder=local_path+remote_path;
            remote_replace=remote_path;
        }
        // A skip entry equal to this directory's remote path ends the call with "OK", so the whole
        // subtree is left out.
        if (nskips>0){
            for (int sk=0;sk<skips.length;sk++){
                if (skips[sk].compareTo(remote_path)==0){
                    System.out.println("SKIP: "+remote_path);
                    return "OK";
                }
            }
        }
        String directoryName="";
        // remote_replace is the top remote path, removed from each remote_path so the local tree
        // mirrors the part below it. For example, local "/bk" and remote "/www/img" give
        // "/bk/img". remote_replace is quoted, so brackets in it are taken literally.
        directoryName=local_path+remote_path.replaceFirst(Pattern.quote(remote_replace), "");
        
        if (CURRENT_OS.startsWith("Windows")) {
            directoryName=directoryName.replace("/","\\");
        }
        // mkdir creates only one level. The top directory is created by main, and each
        // subdirectory is created by the recursive call for it, after its parent already exists.
        File theDir = new File(directoryName);
        
        if (!theDir.exists()) {
            System.out.println("Creating local directory: " + directoryName);
            if(theDir.mkdir()) {
                System.out.println("Local directory created: "+directoryName);
            }
        }
        
        // On a failed PASV, the control channel is rebuilt and connect_to_ftp is called until it
        // connects. "ERROR" is returned so the caller's loop runs this directory again on the new
        // connection.
        String newData="PASV\r\n";
        String reply=send_command(newData);
        if (reply=="ERROR") {
            socketChannel.close();
            socketChannel=SocketChannel.open();
            while(!socketChannel.isConnected()) {connect_to_ftp(host,username,password,ServerPort);}
            return "ERROR";
        }
        // For an unusable PASV reply, only a new unconnected channel is opened. The next attempt's
        // send_command then fails reading it and takes the reconnect path above.
        int port=GetPassivePort(reply);
        if (port==-1) {
            socketChannel.close();
            socketChannel=SocketChannel.open();
            return "ERROR";
        }
        // The data channel must be connected before MLSD is sent, because the listing is sent on
        // it.
        socketPASV=create_passive_socket(port,host);
        if (!socketPASV.isConnected()) {
            return "ERROR";
        }
        
        // After a failed MLSD the channel is replaced without reconnecting; the retry's PASV then
        // fails and reconnects.
        newData="MLSD "+remote_path+"\r\n";
        reply=send_command(newData);
        if (reply=="ERROR") {
            socketChannel.close();
            socketChannel=SocketChannel.open();
            return "ERROR";
        }
        
        String the_response=get_passive_response();
        String the_line="";
        String type="";
        String size="";
        String modify="";
        String file_dir="";
    
        // Parses lines like "type=file;size=1234; a.txt". the_line collects the line without CR
        // and LF. file_dir is reset at each ';' and skips leading spaces, so after the last fact
        // it holds the name. type, size and modify collect fact values, and a '\n' ends the line
        // and acts on it.
        for (int i=0;i<the_response.length();i++) {
            if (the_response.charAt(i)!='\n') {
                if ((the_response.charAt(i)!='\r') && (the_response.charAt(i)!='\n')){the_line+=the_response.charAt(i);}
                // Characters are appended before the ';' test below, so the ';' is also cleared
                // and file_dir starts empty after it.
                if ((the_response.charAt(i)!='\r') && (the_response.charAt(i)!='\n')) {if ((file_dir.length()!=0) || (the_response.charAt(i)!=' ')) {
                        file_dir+=the_response.charAt(i);
                    }
                }
                if ((the_response.charAt(i)==';')) {
                        file_dir="";
                }
                // Facts end at the space before the name, so an '=' in the name is no fact.
                if ((the_response.charAt(i)=='=') && (the_line.indexOf(' ')<0)) {
                    // Matches the fact names "type", "size" and "modify" in lowercase only, by
                    // checking the characters just before '='; each value is copied up to the next
                    // ';'.
                    if ((i>4) && (the_response.charAt(i-4)=='t') && (the_response.charAt(i-3)=='y')&& (the_response.charAt(i-2)=='p')&& (the_response.charAt(i-1)=='e')) {
                            for (int x=i+1;((the_response.charAt(x)!=';')&&(x<the_response.length()));x++) {
                                type+=the_response.charAt(x);
                            }
                    }
                    if ((i>4) && (the_response.charAt(i-4)=='s') && (the_response.charAt(i-3)=='i')&& (the_response.charAt(i-2)=='z')&& (the_response.charAt(i-1)=='e')) {
                            for (int x=i+1;((the_response.charAt(x)!=';')&&(x<the_response.length()));x++) {
                                size+=the_response.charAt(x);
                            }
                    }
                    if ((i>4) && (the_response.charAt(i-6)=='m') && (the_response.charAt(i-5)=='o')&& (the_response.charAt(i-4)=='d')&& (the_response.charAt(i-3)=='i')&& (the_response.charAt(i-2)=='f')&& (the_response.charAt(i-1)=='y')) {
                            for (int x=i+1;((the_response.charAt(x)!=';')&&(x<the_response.length()));x++) {
                                modify+=the_response.charAt(x);
                            }
                    }
                }
            } else {
                // A name that is not a single entry has its type blanked, so it is neither
                // downloaded nor entered.
                if (!is_single_name(file_dir)) {
                    type="";
                }
                if (type.equals("file")) {
                // A skip match blanks every field. File_Path then names directoryName itself,
                // isFile() is false, and the empty size is never parsed.
                if (nskips>0) {for (int sk=0;sk<skips.length;sk++) {
                    if (skips[sk].compareTo(remote_path+"/"+file_dir) ==0) {
                        type="";
                        size="";
                        modify="";
                        the_line="";
                        file_dir="";
                    }
                }}
                
                // This path is used only for the size comparison; the download passes a '/' path,
                // which download_file converts on Windows.
                String File_Path=directoryName+"/"+file_dir;
                if (CURRENT_OS.startsWith("Windows")) {
                    File_Path=directoryName+"\\"+file_dir;
                }
				File f=new File(File_Path);
                // Delta rule: an existing file with the same length as the size fact is kept. Any
                // other length, or a missing file, is downloaded again.
                if ((f.isFile())&&(f.length()==Long.parseLong(size))) {
                    System.out.println("Skip file "+directoryName+"/"+file_dir+" - Already Exist! ");
                    
                } else if (type.equals("file")) {
    		  				// Each file needs its own PASV and data connection, because
    		  				// get_passive_response and download_file close the data channel when
    		  				// they finish.
    		  				newData="PASV\r\n";
                            reply=send_command(newData);
                            if (reply=="ERROR") {
                                socketChannel.close();
                                socketChannel=SocketChannel.open();
                                return "ERROR";
                            }
                            port=GetPassivePort(reply);
                            if (port==-1) {return "ERROR";}
                            // Unlike the listing path, the connection is not checked here; a
                            // failed connection makes download_file's read throw, and it returns
                            // "ERROR".
                            socketPASV=create_passive_socket(port,host);
                            newData="RETR "+remote_path+"/"+file_dir+"\r\n";
                            reply=send_command(newData);
                            if (reply=="ERROR") {
                                socketChannel.close();
                                socketChannel=SocketChannel.open();
                                return "ERROR";
                            }
                            // A failed download ends this directory with "ERROR". The caller
                            // reruns the whole directory, and files that are already complete are
                            // skipped by the length check.
                            if (download_file(directoryName+"/"+file_dir,Long.parseLong(size))=="ERROR") {return "ERROR";}
                            // Reads the transfer-complete reply to RETR, so it does not stay on
                            // the control channel until the next PASV.
                            reply=get_response_command();
                            Thread.sleep(TASK_OK_IDLE);
                  }
                }
                
              // The listing's own entries have types such as cdir and pdir rather than dir, so
              // only real subdirectories are entered. Each one is retried until it returns "OK".
              if (type.equals("dir")) {
                while (backup_data(local_path,remote_path+"/"+file_dir,host,username,password,ServerPort)=="ERROR") {
                }
              }
              // Clears every per-line field, so the next listing line starts with no facts and an
              // empty name.
              type="";
              size="";
              modify="";
              the_line="";
              file_dir="";
            }
        }
        // A finished directory reduces the reconnection backoff by 10%, like a finished download.
        if (reconnection_time>0) {reconnection_time-=(reconnection_time*MIN_TIME_PERCENTAGE)/100;}
        return "OK";
        
    }
    catch (Exception e) {
        System.out.println("ERROR 7 "+e.getMessage());
        return("ERROR");
    }
    }
    
    /**
     * Connect to ftp and download all files.
     * @param args destination_folder target_folder hostname user password [-p(optional) port] [-s(skip file or directory optional) directory1 directory2 file1 file2 ... file_N]
     */
    public static void main(String[] args) {
        // Only the Windows check matters; every other system is given the '/' separator.
        if (System.getProperty("os.name").startsWith("Windows")) {
            CURRENT_OS="Windows";
        } else {
            CURRENT_OS="Linux";
        }
        String bk_path="";
        String destination_folder="";
        String host="";
        String username="";
        String password="";
        int port=21;
        if (args.length<5) {
            System.out.println("Parameters: local_path remote_path host username password [-p(optional) port] [-s(skip file or directory optional) directory1 directory2 file1 file2 ... file_N]");
        return;
        } else {
            // The order is local destination, remote path, host, user, password, followed by the
            // optional switches.
            bk_path=args[1];destination_folder=args[0];host=args[2];username=args[3];password=args[4];
            if (args.length>4) {
                int s;
                for (s=5;s<args.length;s++) {
                    // -p takes the next argument as the port. For "... -p 2121 -s /www/tmp", the
                    // port becomes 2121 and the loop then reaches -s.
                    if ((args[s].compareTo("-p")==0)||(args[s].compareTo("-P")==0)){s++;port=Integer.parseInt(args[s]);System.out.println("Server Port:"+port);}
                    // -s takes every remaining argument as a skip entry, so options placed after
                    // it are treated as paths; s ends at args.length and the outer loop stops.
                    if ((args[s].compareTo("-s")==0)||(args[s].compareTo("-S")==0)){s++;
                         int numberofskip=args.length-s;
                         System.out.println("Skip "+numberofskip+" files or directories:");
                         skips=new String[args.length-s];
                         nskips=args.length-s;
                         for (int x=0;x<numberofskip;x++){skips[x]=args[s];System.out.println(skips[x]);s++;}
                    }
                }
            }
        }  
        System.out.println("Backup operation destination folder: "+destination_folder+"\n"+"target FTP folder: "+bk_path+"\n"+"Ftp server: "+host+":"+port);
        try {
            // Both channels start open but unconnected, so the isConnected checks in
            // connect_to_ftp and create_passive_socket have an object to test.
            socketPASV=SocketChannel.open();
            socketChannel=SocketChannel.open();
            File theDir = new File(destination_folder);
            if (!theDir.exists()) {
                System.out.println("Creating local directory: " + destination_folder);
                if(theDir.mkdir()) {
                    System.out.println("Local directory created "+destination_folder);
                }
            }
            
            // Retries with the growing backoff in connect_to_ftp until the control channel
            // connects; the returned string is not checked.
            while(!socketChannel.isConnected()) {
                connect_to_ftp(host,username,password,port);
            }
            // Retries the whole top-level pass until it returns "OK". Completed files are skipped
            // on later passes, so each retry downloads only what is still missing or differs.
            while (backup_data(destination_folder,bk_path,host,username,password,port)=="ERROR") {
            }
            
        // tries counts every connect_to_ftp call, so the printed number is the calls minus one,
        // for example 0 when the first connection lasted the whole run.
        tries--;
        System.out.println("Backup completed, number connections: "+tries);
        }
        catch (Exception s) {
        	System.out.println("ERROR 8 "+s.getMessage());
        }
    }
}
