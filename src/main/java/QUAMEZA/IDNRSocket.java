/*
 * Relays identity-card reader frames that arrive over a serial link to a remote server over TCP,
 * and stages the server's replies for the caller. ReadIDC is the entry point. It gathers chunks in
 * recv_buf until it has a whole 0x02-headed or FF FF FF-headed frame, reads the two-byte command,
 * and runs the matching step. Each step wraps a payload in an FF FF FF frame, sends it, reads one
 * reply into recv_buf and checks the reply's prefix. Step 5001 opens the connections that steps
 * 5012, 5022, 6002 and 6013 reuse, and step 6013 fills recData, may report a summary, closes
 * everything and resets the session state.
 */
package QUAMEZA;

import android.annotation.SuppressLint;
import android.util.Log;

import android_serialport_api.sample.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class IDNRSocket {
	public final String TAG = "IDCard";
	/**
	 * Set true on entry to ReadIDC; cleared on step errors, on the size-overflow return and after
	 * step 6013, but left true by the 0x7000 "need more bytes" return.
	 */
	public boolean UartInUsing=false;
	/**
	 * Selects the command sent in step 6013: "6A1A" when true, "6013" when false.
	 */
	private boolean ENCRYPTSEA=true;
	private boolean debug=true;

	/**
	 * Holds the number of the step last started, or 0. A 5001 frame arriving while it is nonzero
	 * is treated as a repeat instead of starting a new session.
	 */
	public int ReadIDInStep=0;

	/**
	 * Counts repeated 5001 frames; the third repeat returns PLEASECHECKNETWORK and resets this
	 * count to 0.
	 */
	private int Error5001Times = 0;

	private static final int STEP5001_OK = 0x5001;
	private static final int STEP5012_OK = 0x5012;
	private static final int STEP5022_OK = 0x5022;
	private static final int STEP6002_OK = 0x6002;
	private static final int STEP6013_OK = 0x6013;

	/**
	 * Error codes that ReadIDC returns in place of the command when the matching step fails.
	 */
	private static final int STEP5001ERR = 0x7001;
	private static final int STEP5012ERR = 0x7002;
	private static final int STEP5022ERR = 0x7003;
	private static final int STEP6002ERR = 0x7004;
	private static final int STEP6013ERR = 0x7005;

	private static final int REPEAT5001 = 0x7117;

	private static final int PLEASECHECKNETWORK = 0x7118;

	/**
	 * Final 1295-byte result of step 6013, taken from either the plain reply or the AES output.
	 */
	public byte[] recData = new byte[1295];
	/**
	 * Report built for the lookup server. Bytes 0–5 come from the lookup reply, 6–7 are zero and
	 * 8–25 come from recData. The 26 bytes plus 10 bytes of framing give the 36-byte "6000" frame.
	 */
	private byte[] _IDResultPack = new byte[26];

	private Socket mytcpsocket=null;
	private OutputStream  mytcpsocketOut=null;
	private InputStream mytcpsocketIn=null;
	
	/**
	 * Closes both the data connection and the lookup connection; when step 5001 reused the lookup
	 * connection, both field sets refer to the same socket and streams.
	 */
	private void CloseTcpsocket() throws IOException{
		if(mytcpsocketIn != null)
			mytcpsocketIn.close();
		
		if(mytcpsocketOut != null)
			mytcpsocketOut.close();
		
		if(mytcpsocket != null)
			mytcpsocket.close();

		if(TcpsocketGetIPIn != null)
			TcpsocketGetIPIn.close();

		if(TcpsocketGetIPOut != null)
			TcpsocketGetIPOut.close();

		if(TcpsocketGetIP != null)
			TcpsocketGetIP.close();
	}

	private Socket TcpsocketGetIP;
	private OutputStream TcpsocketGetIPOut = null;
	private InputStream TcpsocketGetIPIn = null;
	private byte[] send_50a0 = Util.hexStringToBytes("DBA0A0FC27267BB8CD2443B422765EE5F56277176D57AD6C047602F734D983E3383634383831303234313830353632F20B1047C12F586EA1C59F74F371A0B1D630E73C011B063AC0235E8247DE878EB307CC6029561C2940C9B2D332F54BD02550E73FF30394D8A8CEA9F4D2F3E0BD456B63D259D67B5CAE86372B94DFE8930C591EA88FB6362CEF7AEA67060EC53E329BCFA6F54D347D1CBF4E71AC19A2B146F904F8EA6063FD6B0B917D310C08E08CCB1DCE8F2A26B8C8342E");
	/**
	 * True when the lookup server returned a separate address; step 6013 then sends _IDResultPack
	 * back over the lookup connection.
	 */
	private boolean ReportIDFlag;
	
	/**
	 * Connects to the lookup server with a 1-second connect timeout and sends the fixed 193-byte
	 * "50A0" request. It then waits up to 5 seconds for one read into recv_buf. Returns 0, or
	 * 0x6ff0, 0x6ff1 or 0x6ff2 for stream setup, timeout or other I/O failure.
	 */
	private int TcpGetIP(String HostGetIP, int PortGetIP){
		try{			
			TcpsocketGetIP = new Socket();  //建立socket对象
			// A newly created Socket is not connected, so this branch always runs.
			if(!TcpsocketGetIP.isConnected()){
				InetSocketAddress isa = new InetSocketAddress(HostGetIP, PortGetIP);
				TcpsocketGetIP.connect(isa, 1000);
			}
			try{
				TcpsocketGetIP.setSoTimeout(500);
				TcpsocketGetIP.setTcpNoDelay(true);
								
				TcpsocketGetIPOut=TcpsocketGetIP.getOutputStream(); //打开网络通道
				TcpsocketGetIPIn = TcpsocketGetIP.getInputStream();
			}catch(IOException e1)
			{
				if (debug) Log.e(TAG, "e1---Tcpsocket=="+TcpsocketGetIP);
				e1.printStackTrace();
				return 0x6ff0;
			}
				
			TcpSocketCommunicationSendOnly(TcpsocketGetIP,TcpsocketGetIPOut,
					send_50a0,"50A0",193);
			
			TcpsocketGetIP.setSoTimeout(5000);
			// A single read may return fewer bytes than the server sent; ReadIDCStep5001 inspects
			// only the first 7 to 12 bytes.
			int readlength = TcpsocketGetIPIn.read(recv_buf);
			if (debug) Log.i(TAG,String.valueOf(readlength)
					+":"+Util.bytesToHexString(recv_buf).substring(0,16));
				
		}catch(SocketTimeoutException e1)
		{
			return 0x6ff1;
		}catch (IOException e) {
			e.printStackTrace();
			return 0x6ff2;
		} 
		return 0;
	} 
	
	
	/**
	 * Opens the data connection used by steps 5001 to 6013, with a 1-second connect timeout and a
	 * 500 ms default read timeout; return codes match TcpGetIP.
	 */
	private int TcpInit(String serverIP,int serverPort){
		try{			
			mytcpsocket = new Socket();  //建立socket对象
			if(!mytcpsocket.isConnected()){
				InetSocketAddress isa = new InetSocketAddress(serverIP, serverPort);
				mytcpsocket.connect(isa, 1000);
			}
			
			try{
				mytcpsocket.setSoTimeout(500);
				mytcpsocket.setTcpNoDelay(true);
				
				mytcpsocketOut=mytcpsocket.getOutputStream(); //打开网络通道
				mytcpsocketIn = mytcpsocket.getInputStream();
			}catch(IOException e1)
			{
				Log.e(TAG, "e1---Tcpsocket=="+mytcpsocket);
				e1.printStackTrace();
				return 0x6ff0;
			}
			if(debug) Log.i(TAG,"SAMV Socket:Tcpsocket=="+mytcpsocket);
		}catch(SocketTimeoutException e1)
		{
			return 0x6ff1;
		}catch (IOException e) {
			e.printStackTrace();
			return 0x6ff2;
		} 

		return 0;
	}
	/**
	 * Masking with 0xFF keeps bytes above 127 positive, so (byte)0xC0 prints as 192 instead of
	 * -64. Only the first four bytes are read.
	 */
	private String BytesToIp(byte[] addr){  
	    StringBuffer sb=new StringBuffer();  
	    sb.append(addr[0]&0xFF).append('.');  
	    sb.append(addr[1]&0xFF).append('.');  
	    sb.append(addr[2]&0xFF).append('.');  
	    sb.append(addr[3]&0xFF);  
	    return sb.toString();  
	}  
	
	/**
	 * Returns 0 only when the hex text of the first len bytes equals constbuf exactly. constbuf
	 * must therefore hold 2*len hex characters, for example 7 and "ffffff00125022".
	 */
	private int checkcommbuf(byte[] commin,String constbuf,int len){
		byte[] bufcompare = new byte[len];
		System.arraycopy(commin,0,bufcompare,0,bufcompare.length);
		return Util.bytesToHexString(bufcompare).compareTo(constbuf);
	}
	
	
	/**
	 * Frame layout: FF FF FF, two length bytes for the whole frame, two command bytes, the payload
	 * from index 7, a one-byte wrapping sum of bytes 4 to len-4, then FE FE. Example: a 10-byte
	 * payload in a 20-byte frame fills 7–16, the sum goes at 17 and FE at 18–19. The payload must
	 * fit from index 7 or arraycopy throws. Returns 1 after writing, or 0 when len is 0.
	 */
	private int TcpSocketCommunicationSendOnly(Socket Thissocket,OutputStream Outflow,
			 byte[] out_buf,String cmd, int len)throws IOException 
	{	
	
		if(len==0)
			return 0;
		byte subcmd[] = new byte[len];
		System.arraycopy(out_buf,0,subcmd,7,out_buf.length);
		subcmd[0]=(byte)0xFF;subcmd[1]=(byte)0xFF;subcmd[2]=(byte)0xFF;
		byte msglen[] = Util.intTo2byte(len);
		subcmd[3]=msglen[0];subcmd[4]=msglen[1];
		byte cmds[] = Util.hexStringToBytes(cmd);
		subcmd[5]=cmds[0];subcmd[6]=cmds[1];
		byte check = 0;
		for(int i=4;i<len-3;i++){check+=subcmd[i];}
		subcmd[len-3]=check;subcmd[len-2]=(byte)0xFE;subcmd[len-1]=(byte)0xFE;
	
		Outflow.write(subcmd, 0, subcmd.length); //send
		Outflow.flush();
		
		if(debug) Log.i(TAG,"send1="+Util.bytesToHexString(subcmd).substring(0,20)
				+"::length="+len);
		return 1;
	}
	
	/**
	 * Builds the same frame as TcpSocketCommunicationSendOnly, writes it on a separate thread,
	 * then sets the read timeout and does one read into recv_buf. Returns that read's count, which
	 * is -1 at end of stream.
	 */
	private int TcpSocketCommunication(Socket Thissocket,OutputStream Outflow,InputStream Inflow,int timeout
			, byte[] out_buf,String cmd, int len)throws IOException 
	{	
	
		if(len==0)
			return 0;
		byte subcmd[] = new byte[len];
		System.arraycopy(out_buf,0,subcmd,7,out_buf.length);
		subcmd[0]=(byte)0xFF;subcmd[1]=(byte)0xFF;subcmd[2]=(byte)0xFF;
		byte msglen[] = Util.intTo2byte(len);
		subcmd[3]=msglen[0];subcmd[4]=msglen[1];
		byte cmds[] = Util.hexStringToBytes(cmd);
		subcmd[5]=cmds[0];subcmd[6]=cmds[1];
		byte check = 0;
		for(int i=4;i<len-3;i++){check+=subcmd[i];}
		subcmd[len-3]=check;subcmd[len-2]=(byte)0xFE;subcmd[len-1]=(byte)0xFE;
		// Write failures are caught and printed inside that thread and never reach this method's
		// throws clause.
		sendcardtran(Outflow, subcmd);
		
		if(debug) Log.i(TAG,"send1="+Util.bytesToHexString(subcmd).substring(0,20)
				+":length="+len);
		Thissocket.setSoTimeout(timeout); 
		int ReadnLen=Inflow.read(recv_buf);
		if(debug) Log.i(TAG,"Recv="+ReadnLen+":"+Util.bytesToHexString(recv_buf).substring(0,20));
		
		return ReadnLen;
	}

	/**
	 * Starts a new thread for each frame; a null stream or buffer makes the thread do nothing.
	 */
	private void sendcardtran(final OutputStream Outflow, final byte[] sendbyte) {
		/**
		 * 以下代码用于避免系统线程阻塞
		 */
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (sendbyte != null && Outflow != null) {
					try {
						Outflow.write(sendbyte,0,sendbyte.length);
						Outflow.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
    }
	
	/**
	 * Sends a 10-byte payload in a 20-byte "5022" frame with a 400 ms timeout; the reply must
	 * begin FF FF FF 00 12 50 22.
	 */
	private int ReadIDCStep5022(byte[] reader5022){
		try {
			TcpSocketCommunication(mytcpsocket,mytcpsocketOut,mytcpsocketIn,400
					,reader5022,"5022",20);
		} catch (IOException e) {
			e.printStackTrace();
			return STEP5012ERR;
		}
		
		if(checkcommbuf(recv_buf,"ffffff00125022",7)!=0){
			return 0x6ff7;
		}
			
		return 0;
	}

	/**
	 * Sends the 509-byte payload in a 516-byte "6002" frame with an 800 ms timeout; the first 12
	 * reply bytes must match the fixed status frame.
	 */
	private int ReadIDCStep6002(byte[] reader6002){
		try {
			TcpSocketCommunication(mytcpsocket,mytcpsocketOut,mytcpsocketIn,800
					,reader6002,"6002",516);
		} catch (IOException e) {
			e.printStackTrace();
			return STEP5022ERR;
		}
		
		if(checkcommbuf(recv_buf,"ffffff000c60029000fefefe",12)!=0){
			return 0x6ffa;
		}
			
		return 0;
	}

	/**
	 * Expects a 1423-byte (0x58a+5) reply and tells its two forms apart by byte 5 of the prefix,
	 * 0x88 or 0x08. Any other prefix returns 0x6ffd.
	 */
	private int ReadIDCStep6013(byte[] reader6013){
		
		int ReadnLen=0;
		byte[] recv_buf1 = new byte[0x58a+5];
		
		try {
			if(ENCRYPTSEA){
				ReadnLen=TcpSocketCommunication(mytcpsocket,mytcpsocketOut,mytcpsocketIn,1300
						,reader6013,"6A1A",0x40a);
			}else{
				ReadnLen=TcpSocketCommunication(mytcpsocket,mytcpsocketOut,mytcpsocketIn,1200
						,reader6013,"6013",0x40a);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return STEP6002ERR;
		}
		
		// For the 0x88 form, any missing bytes are read into recv_buf1 and appended at ReadnLen.
		// Example: a first read of 1000 bytes leaves 423 to fetch, with a 200 ms timeout per read.
		// AESIDCMessage then builds recData from the full buffer.
		if(checkcommbuf(recv_buf,"aaaaaa966905880000900100",12)==0){
			if(ReadnLen!=0x58a+5){
				try{
					mytcpsocket.setSoTimeout(200); 
					int readlen=ReadRest(recv_buf1,0,(0x58a+5)-ReadnLen);
					if(readlen+ReadnLen!=0x58a+5){
						return 0x6ffc;
					}else{
						System.arraycopy(recv_buf1, 0, recv_buf, ReadnLen, (0x58a+5)-ReadnLen);
					}	
				} catch (IOException e) {
					e.printStackTrace();
					return 0x6ffc;
				}
			}
			try {
					AESIDCMessage();
				} catch (Exception e) {
					e.printStackTrace();
					return STEP6013ERR;
				}
		}else if(checkcommbuf(recv_buf,"aaaaaa966905080000900100",12)==0){
			if(ReadnLen<recData.length){
				try{
					mytcpsocket.setSoTimeout(200);
					if(ReadRest(recv_buf,ReadnLen,recData.length-ReadnLen)+ReadnLen!=recData.length){
						return 0x6ffc;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return 0x6ffc;
				}
			}
			System.arraycopy(recv_buf, 0, recData, 0, recData.length);
		}else{
		  return 0x6ffd;
		}
		return 0;
	}

	//读满len字节或直到连接关闭
	private int ReadRest(byte[] buf,int off,int len) throws IOException{
		int readlen=0,n;
		while(readlen<len&&(n=mytcpsocketIn.read(buf,off+readlen,len-readlen))>0)
			readlen+=n;
		return readlen;
	}

	/**
	 * Sends a 10-byte payload in a 20-byte "5012" frame; the first 12 reply bytes must match.
	 */
	private int ReadIDCStep5012(byte[] reader5012){
		try {
			TcpSocketCommunication(mytcpsocket,mytcpsocketOut,mytcpsocketIn,400
					,reader5012,"5012",20);
		} catch (IOException e) {
			e.printStackTrace();
			return STEP5001ERR;
		}
		
		if(checkcommbuf(recv_buf,"ffffff000f50120084000008",12)!=0){
			return 0x6ff5;
		}
			
		return 0;
	}
	
	/**
	 * Starts a session: closes earlier connections and asks the lookup server where to go. A
	 * "50a0" reply with length 0x20 carries an IPv4 address in bytes 7–10 and a port in bytes
	 * 11–12, and a new data connection is opened there. The fixed 12-byte reply instead makes
	 * later steps reuse the lookup connection. The 34-byte payload then goes out in a 44-byte
	 * (0x2c) "5001" frame. I/O exceptions from that send propagate to the caller.
	 */
	private int ReadIDCStep5001(String ServerIP, int ServerPort,byte[] reader5001) throws Exception{
		//第一个socket连接，获取具体SAMV服务器地址

		//close A socket
		CloseTcpsocket();
		if(TcpGetIP(ServerIP,ServerPort)!=0){
			return 0x6ff1;
		}
		if(checkcommbuf(recv_buf,"ffffff002050a0",7)==0){
			ReportIDFlag=true;
			byte[] addr = new byte[5];

			System.arraycopy(recv_buf,7,_IDResultPack, 0,6);
			_IDResultPack[6]=0;_IDResultPack[7]=0;      
			
			System.arraycopy(recv_buf, 7, addr, 0,4);
			String ip=BytesToIp(addr);
			System.arraycopy(recv_buf, 11, addr, 0,2);
			int port=Util.bytesToShort(addr);

			if(TcpInit(ip,port)!=0){
				return 0x6ff2;
			}
			
		}else if(checkcommbuf(recv_buf,"ffffff000c50a090008cfefe",12)==0){
			ReportIDFlag=false;
			//reuse the first connection
			mytcpsocket=TcpsocketGetIP;
			mytcpsocketOut=TcpsocketGetIPOut;
			mytcpsocketIn=TcpsocketGetIPIn;
		}else{
			return 0x6ff3;
		}
		
		TcpSocketCommunication(mytcpsocket,mytcpsocketOut,mytcpsocketIn,800
				,reader5001,"5001",0x2c);
		
		if(checkcommbuf(recv_buf,"ffffff00125001",7)!=0){
			return 0x6ff4;
		}
		
		return 0;
	}

	/**
	 * Shared by two roles: it accumulates serial input in ReadIDC and receives every TCP reply, so
	 * after a step it holds the server's reply, not the serial frame.
	 */
	private byte[] recv_buf = new byte[0x58a+5];
	private byte[] filesend6013= new byte[8+1019];
	/**
	 * Number of serial bytes gathered so far in recv_buf; reset to 0 once a frame is recognised or
	 * on overflow.
	 */
	public int RxCounter=0;

	/**
	 * Returns the command value (such as 0x5001) on success, a step error code, 0x7000 while fewer
	 * than 11 bytes are buffered, 0x70f0 if a chunk would overflow recv_buf, or 0 when no whole
	 * frame is found.
	 */
	public int ReadIDC(String ServerIP, int ServerPort,byte[] buffer, int size,byte[] UartRecv) throws IOException
	{
		this.UartInUsing = true;
		int DataCommand = 0;
		int funret=0;
		
		if (this.RxCounter+size > recv_buf.length)
		{
			this.UartInUsing = false;
			this.RxCounter = 0;
			return 0x70f0;// size to big
		}
		
		System.arraycopy(buffer, 0, recv_buf,this.RxCounter, size);
		this.RxCounter += size;
		
		if (this.RxCounter < 11) return 0x7000;// too small
		//Check 0x02 head and 0x03 end'
		byte[] useful_buf = new byte[0x58a+5];
		
		if (Check_head02_end03_new(this.RxCounter, recv_buf,useful_buf) == 0x9000)
		{
			// The command is bytes 3 and 4 of the 0x02 frame; for example 0x50 and 0x01 give
			// 0x5001.
			DataCommand = (useful_buf[3] << 8) + useful_buf[4];
			this.RxCounter = 0;
		}
		
		// After a 0x02 frame is accepted, RxCounter is 0 and this check fails, so only one frame
		// type sets DataCommand per call.
		funret=Check_headTripleFF(this.RxCounter, recv_buf);
		// An FF-headed frame is accepted only at 516 or 1034 bytes, the frame lengths this class
		// uses for steps 6002 and 6013.
		if (funret == 0x9000&&(this.RxCounter == 0x204||this.RxCounter == 0x40a)){//支持4g通讯协议头
			DataCommand = (recv_buf[5] << 8) + recv_buf[6];
			this.RxCounter = 0;
		}
		switch (DataCommand)
		{
			case STEP5001_OK:

				if(ReadIDInStep!=0)
				{
					if(debug) Log.i(TAG,"Repeat:"+Error5001Times+":5001:"+Util.bytesToHexString(recv_buf).substring(0,40)
							+"");
					//发送重复5001指令
					Error5001Times++;
					if(Error5001Times>=3)
					{
						Error5001Times=0;
						return PLEASECHECKNETWORK;
					}
					return REPEAT5001;
				}
				
				byte reader_5001[] = new byte[34];//34
				// The payload must be copied out here, before the step overwrites recv_buf with
				// the server reply.
				System.arraycopy(recv_buf, 5, reader_5001, 0, 34);
				
				try {
					// If the step throws, funret keeps the nonzero result of Check_headTripleFF,
					// so the error branch below still runs.
					funret=ReadIDCStep5001(ServerIP,ServerPort,reader_5001);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				this.RxCounter = 0;
				ReadIDInStep=5001;
				if(funret!=0){
					UartInUsing = false;
					ReadIDInStep=0;
					return STEP5001ERR;
				}else{
					// Here recv_buf holds the server's 5001 reply, so the serial side receives its
					// bytes 5–16.
					System.arraycopy(recv_buf, 5, UartRecv, 0, 12);
					byte clearbuf[] = Util.hexStringToBytes("0000000000");
					System.arraycopy(clearbuf, 0, recv_buf, 0, 5);
				}
				return DataCommand;
			case STEP5012_OK:
				

				byte reader_5012[] = new byte[10];
				System.arraycopy(recv_buf, 5, reader_5012, 0,10);
				ReadIDInStep=5012;
				funret=ReadIDCStep5012(reader_5012);
				if(funret!=0){
					UartInUsing = false;
					ReadIDInStep=0;
					return STEP5012ERR;
				}else{
					// The serial side gets a fixed 9-byte reply instead of the server's bytes.
					byte out0084[] = Util.hexStringToBytes("501200840000089000");
					System.arraycopy(out0084, 0, UartRecv, 0,9);
				}
				
				return DataCommand;
			case STEP5022_OK:
				
				byte reader_5022[] = new byte[10];
				System.arraycopy(recv_buf, 5, reader_5022, 0,10);
				ReadIDInStep=5022;
				funret=ReadIDCStep5022(reader_5022);
				if(funret!=0){
					ReadIDInStep=0;
					UartInUsing = false;
					return STEP5022ERR;
				}else{
					System.arraycopy(recv_buf, 5, UartRecv, 0,12);
				}
				
				return DataCommand;
			case STEP6002_OK:
				
				byte filesend6002[] = new byte[509];//509
				// FF-framed input places the payload after the seven header bytes.
				System.arraycopy(recv_buf, 7, filesend6002, 0,filesend6002.length);
				
				ReadIDInStep=6002;
				funret=ReadIDCStep6002(filesend6002);
				if(funret!=0){
					ReadIDInStep=0;
					UartInUsing = false;
					return STEP6002ERR;
				}
					
				
				return DataCommand;
			case STEP6013_OK:
				
				System.arraycopy(recv_buf, 7, filesend6013, 0,filesend6013.length);
				
				if(debug) Log.i(TAG,"FILE6013:"+Util.bytesToHexString(filesend6013).substring(0,20));
				ReadIDInStep=6013;
				funret=ReadIDCStep6013(filesend6013);
				if(funret!=0){
					ReadIDInStep=0;
					UartInUsing = false;
					return STEP6013ERR;
				}
				
				// Each nonzero byte among recData[136..171] goes to slot 8+f/2, so each pair
				// shares a slot and a nonzero second byte wins. For example, f=0 and f=1 both land
				// in slot 8. Slots 18–21 are then set to 42.
				if(ReportIDFlag){
					int offset = 136;
					for(int f=0;f<36;f++)
					{
						if(recData[f+offset]!=0)
						{
							_IDResultPack[8+f/2] = recData[f+offset];
						}
					}
					_IDResultPack[18]=42;_IDResultPack[19]=42;
					_IDResultPack[20]=42;_IDResultPack[21]=42;
					//上报结果
					try {
						TcpSocketCommunicationSendOnly(TcpsocketGetIP,TcpsocketGetIPOut
								,_IDResultPack,"6000",36);
					} catch (IOException e) {
						e.printStackTrace();
						// A failed report still closes the connections and resets the session, but
						// returns 0x700a instead of the command.
						DataCommand=0x700a;
					}
				}
				
				// An IOException here leaves ReadIDC before the counters and flags below are
				// reset.
				CloseTcpsocket();
				Error5001Times=0;
				UartInUsing = false;
				ReadIDInStep=0;
				
				return DataCommand;

			default:
				break;
		}
		
		return DataCommand;
	}
	
	/**
	 * Performs the same validation as Check_head02_end03_new without copying the frame out.
	 */
	private int Check_head02_end03(int len,byte[] buffer)
	{
		int RxDataLength=0;
		byte[] buff = new byte[len];
		int lenof5001=12+29;
		
		if (buffer[0] == 2 && buffer[1] == 0)
		{
			if(len>=7+75)
			{
				if(len%lenof5001==0)
				{
					System.arraycopy(buffer, len-lenof5001, buff, 0, lenof5001);
					len=lenof5001 ;//实际长度41
				}
				else
				{
					System.arraycopy(buffer, 0, buff, 0, len);
				}
			}
			else
			{
				System.arraycopy(buffer, 0, buff, 0, len);
			}
			
			if(len >= 5)
			{
				RxDataLength = (buff[1]&0x0f) * 256 + buff[2];
				RxDataLength += 5;
				if (len != RxDataLength)
				{
					return 0x6ff3;
				}

				else if (buff[len - 1] == (byte)0x03&& buff[len - 2] == Verify_02head_03end(buff))
					return 0x9000;
			}
			else
			{
				RxDataLength = (buff[1]&0xF) * 256 + buff[2];
				RxDataLength += 5;
				if (len > RxDataLength) 
				{
					return 0x6ff2;
				}
			}
		}
		
		return 0x6ff1;
	}
	
	/**
	 * Validates a 0x02-headed frame: byte 1 must be 0 and byte 2 plus 5 must equal the length. The
	 * last byte must be 0x03 and the one before it the XOR check byte. When 82 or more bytes are
	 * buffered and the count is a multiple of 41, only the last 41 are checked; for example, 82
	 * bytes means two 41-byte frames and the second is used. Returns 0x9000 when valid and copies
	 * the checked bytes into useful_buf.
	 */
	private int Check_head02_end03_new(int length,byte[] buffer,byte[] useful_buf)
	{
		int len = length;
		int RxDataLength=0;
		byte[] buff = new byte[length];
		int lenof5001=12+29;
		
		if (buffer[0] == 2 && buffer[1] == 0)
		{
			if(len>=7+75)
			{
				if(len%lenof5001==0)
				{
					System.arraycopy(buffer, len-lenof5001, buff, 0, lenof5001);
					System.arraycopy(buffer, len-lenof5001, useful_buf, 0, lenof5001);
					len=lenof5001 ;//实际长度41
				}
				else
				{
					System.arraycopy(buffer, 0, buff, 0, len);
					System.arraycopy(buffer, 0, useful_buf, 0, len);
				}
			}
			else
			{
				System.arraycopy(buffer, 0, buff, 0, len);
				System.arraycopy(buffer, 0, useful_buf, 0, len);
			}
			
			if(len >= 5)
			{
				RxDataLength = (buff[1]&0x0f) * 256 + buff[2];
				RxDataLength += 5;
				if (len != RxDataLength)
				{
					return 0x6ff3;
				}

				else if (buff[len - 1] == (byte)0x03&& buff[len - 2] == Verify_02head_03end(buff))
					return 0x9000;
			}
			else
			{
				RxDataLength = (buff[1]&0xF) * 256 + buff[2];
				RxDataLength += 5;
				if (len > RxDataLength) 
				{
					return 0x6ff2;
				}
			}
		}
		
		return 0x6ff1;
	}
	
	/**
	 * XORs bytes 3 to length-3. For a 41-byte frame that is bytes 3–38, checked against byte 39.
	 */
	private byte Verify_02head_03end(byte[] data_buf)
	{
		int RxDataLength=0;
		byte verify = 0;

		RxDataLength = (data_buf[1]&0x0f) * 256 + data_buf[2];
		RxDataLength += 5;
		for (int i = 3; i < RxDataLength - 2; i++)
		{
			verify ^= data_buf[i];
		}
		return verify;
	}
	//"ffffff"包头
	private int Check_headTripleFF(int rxcounter,byte[] buff)
	{	
		//兼容4g通讯协议
		int RxDataLength = 0;
		if (buff[0] == (byte)0xff && buff[1] == (byte)0xff&&buff[2] == (byte)0xff&&rxcounter >= 5)
		{
			RxDataLength = (buff[3]&0xf) * 256 + (buff[4]&0xff);
						
			if (rxcounter != RxDataLength){
				return 0x6ff2;
			}
			else if (buff[rxcounter-2] == (byte)0xfe && buff[rxcounter-1] == (byte)0xfe&& buff[rxcounter - 3] == Verify_Triple_FF(buff))
			{			      
				return 0x9000;
			}
		}
		
		return 0x6ff1;
	}

	/**
	 * Wrapping byte sum of bytes 3 to length-4.
	 */
	private byte Verify_Triple_FF(byte[] data_buf)
	{

		int RxDataLength = 0;
		byte verify = 0;

		RxDataLength = (data_buf[3]&0xf) * 256 + (data_buf[4]&0xff);
		for (int i = 3; i < RxDataLength - 3; i++)
		{
			verify += data_buf[i];
		}
		return verify;
	}
	
	/**
	 * Builds the 16-byte key and IV by taking every eighth byte of recv_buf from 1294 and from
	 * 1295 (the last at 1414 and 1415) and subtracting each from 0xff. It runs AES/CBC in
	 * ENCRYPT_MODE over the 1280 bytes from offset 14, which is 80 whole blocks as NoPadding
	 * requires. The output goes to recData[14..1293], and a fixed 14-byte header is written at
	 * 0–13.
	 */
	@SuppressLint("NewApi")
	private void AESIDCMessage () throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");// 加密

		byte[] iv_bytes = new byte[16];//128
		byte[] key_bytes = new byte[0x80/8];
		
		int countbit;
		for(countbit=0;countbit<0x80;countbit+=8)
		{
			key_bytes[countbit/8]=(byte)(0xff-recv_buf[1294+countbit]);
			iv_bytes[countbit/8]=(byte)(0xff-recv_buf[1295+countbit]);
		}
	    SecretKey secretKey = new SecretKeySpec(key_bytes, "AES");
	    
		byte cdata[] = new byte[1280];
		System.arraycopy(recv_buf, 14, cdata, 0, cdata.length);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv_bytes));
		byte[] encrypt = cipher.doFinal(cdata, 0, cdata.length);// 开始 加密
		System.arraycopy(encrypt, 0,recData, 14, 1280);

		System.arraycopy(Util.hexStringToBytes("aaaaaa9669050800009001000400"), 0, recData, 0, 14);
	}
}
