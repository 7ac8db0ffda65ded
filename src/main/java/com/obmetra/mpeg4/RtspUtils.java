/*
 * Speaks RTSP over TCP and reads the RTP media that is interleaved on the same connection, where
 * each media packet comes behind '$', a channel byte and a 2-byte big-endian length. RtspRequest
 * builds and sends requests, stamping CSeq and Session from a shared RtspState.
 * RtspResponse.readResponse parses the reply, first skipping any interleaved packets that arrive
 * ahead of it, and parseSdp turns SDP text into session and per-stream attributes. While
 * streaming, getRtspOverTcpRtpPacketVideo pulls one packet at a time through
 * getRtspOverTcpRtpPacket and RtpHeader.readHeader. It rewrites H264/H265 payloads in place into
 * start-code-prefixed NAL units, gathers JPEG fragments or plain payloads until the marker bit,
 * and hands audio packets to a callback.
 */
package com.obmetra.mpeg4;

import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class RtspUtils {

	/**
	 * Header names used as exact keys: getRequestAsString adds its own CSeq or Session header only
	 * when getFirstHeader finds no header already stored under that key.
	 */
	public final static String HEADER_CSEQ="CSeq";
	public final static String HEADER_SESSION="Session";
	
	/**
	 * Header lists keep insertion order and allow duplicate keys, and getFirstHeader returns the
	 * earliest match.
	 */
	public static ArrayList<Tuple<String,String>> createRtspHeaders() {
		return new ArrayList<Tuple<String,String>>();
	}

	/**
	 * Appends without checking for an existing key and returns the same list, so calls can be
	 * chained.
	 */
	public static ArrayList<Tuple<String,String>> addRequestHeader(ArrayList<Tuple<String, String>>headers, String key, String val) {
		headers.add(new Tuple<String,String>(key,val));
        return headers;
	}

	/**
	 * Linear scan that compares fldname with each tuple's key through StringUtils.equals and
	 * returns null when nothing matches, an empty list included. Response and SDP keys are stored
	 * upper case, so their getters upper-case the name before calling this.
	 */
	public static Tuple<String,String> getFirstHeader(ArrayList<Tuple<String, String>> headers, String fldname) {
		for( Tuple<String,String> tpl : headers) {
			if(StringUtils.equals(fldname,tpl.get()))
				return tpl;
		}
		return null;
	}

	// buffer size (KB) for the frames after a first frame of iFrameKiloBytes: twice that, at least the drivers' 300 KB default
	public static int getVideoPacketAllocKiloLength(int iFrameKiloBytes) {
		// For example, 100 gives max(300, 200) = 300, and 400 gives 800.
		return Math.max(300, iFrameKiloBytes * 2);
	}

	/**
	 * Reads the next interleaved packet on whatever channel it arrives. The 4-byte header gives
	 * the channel, stored into packetNumberOut when one is given, and the payload length; the
	 * payload then goes into scratchBuffer from index 0. Returns -1 on a short header or a first
	 * byte other than '$', -9 when the length exceeds maxPacketSize, and otherwise the count from
	 * readIntoBuffer.
	 */
	public static int getRtspOverTcpDataPacket(InputStream is, byte[] scratchBuffer, int maxPacketSize, Ptr<Integer>  packetNumberOut) throws IOException {
		final byte b0='$';
		int packetNumber;
		byte[] rdbuf= ResourceUtils.getReadBuf();
		int count;

		if( (count=ResourceUtils.readIntoBuffer(is, rdbuf, 0, 4))<4 || rdbuf[0]!=b0) {
			return -1;
		}

		// The channel byte is a signed Java byte, so channels above 127 come out negative.
		packetNumber=rdbuf[1];
		if(packetNumberOut!=null)
			packetNumberOut.set(packetNumber);
		// Bytes 2 and 3 hold the payload length, big endian; for example 0x05 0x78 gives 1400.
		int packetsize=ByteUtils.convert2BytesBigEndianToInt(rdbuf,2);
		if(packetsize>maxPacketSize)
			return -9;
		count=ResourceUtils.readIntoBuffer(is, scratchBuffer, 0, packetsize);
		return (count);
	}
	/**
	 * Reads interleaved RTP packets and appends their payloads to scratchBuffer from start until
	 * the stop rule is met. With bUntilMarkerBit false the first accepted packet ends the call;
	 * otherwise reading goes on to the packet with the marker bit, within the nMaxPackets budget.
	 * A bPacketNumber of -1 accepts any channel. Returns the payload bytes read or a negative
	 * code: -1 bad framing, -2, -4 or -5 a short skip, -3 a bad RTP header, -9 no room before end,
	 * -10 a short payload, -11 an unskippable RTSP message or an exhausted budget.
	 */
	public static int getRtspOverTcpRtpPacket(InputStream is, byte[] scratchBuffer, int start, int end, int nMaxPackets, byte bPacketNumber, int iExtraBytesToSkipAfterHeader, boolean bUntilMarkerBit, Ptr<Byte>  bPacketNumberOut, Ptr<RtpHeader>  rtpHeaderOut) throws IOException {

		final byte b0='$';
		final byte bR='R';
		final byte bT='T';
		final byte bS='S';
		final byte bP='P';
		int iPacketNumber;
		int count;
		int nNumBytesRead=0;

		// A header held by rtpHeaderOut is filled in place, so after the call the caller reads
		// _marker and _payloadType of the last packet from it.
		RtpHeader rtpHeader=(rtpHeaderOut!=null?rtpHeaderOut.get():new RtpHeader());

		// -1 means no payload type has been chosen yet. Masked payload types are 0 to 127, so -1
		// cannot clash with one, and because this is local each call locks onto the first type it
		// sees.
		byte bRtpPayload=-1;

		// On thread cancellation the loop ends and the bytes gathered so far are returned.
		while(WebCamUtils.isThreadCancelled()==false) {
			byte[] rdbuf= ResourceUtils.getReadBuf();

			// Skip interleaved RTSP messages (headers and content)
			while( (count= ResourceUtils.readIntoBuffer(is, rdbuf, 0, 4))==4
					&& rdbuf[0]==bR && rdbuf[1]==bT && rdbuf[2]==bS && rdbuf[3]==bP) {
				// A 4-byte read of "RTSP" means a whole RTSP message arrived between packets. The
				// rest of its header block and any Content-Length body are consumed before the
				// next 4 bytes are tried, and a missing or unparsable Content-Length counts as 0.
				String headers= WebCamUtils.readResponseHeaders(is);
				if(headers==null) {
					return -11;
				}
				String strContentLength= WebCamUtils.getHeaderValueFromHeaderBlock(headers,"Content-Length");
				int nContentLength= StringUtils.toint(strContentLength,0);
				if(nContentLength>0) {
					long res= ResourceUtils.skipBytes(is, nContentLength);
					if(res<nContentLength)
						return -11;
				}
			}

			// count and rdbuf still hold the last read of the loop above, so this rejects both a
			// short read and any first byte other than '$'.
			if(count<4 || rdbuf[0]!=b0) {
				return -1;
			}

			// The interleaved length covers the RTP header plus the payload.
			int iRtspPackSize = ByteUtils.convert2BytesBigEndianToInt(rdbuf, 2);
			iPacketNumber = (int) rdbuf[1];

			// A wanted channel of -1 accepts every channel. Packets on other channels are read
			// past in full using the interleaved length, so the stream stays aligned on the next
			// '$' header.
			if(bPacketNumber!=-1 && iPacketNumber != bPacketNumber) {
				// Not the wanted channel so skip it
				long res= ResourceUtils.skipBytes(is, iRtspPackSize);
				if(res<iRtspPackSize)
					return -2;
				continue;
			}

			if(bPacketNumberOut!=null)
				bPacketNumberOut.set((byte)iPacketNumber);
			int iRtpPackSize;

			// readHeader returns the header bytes it consumed: 12, plus 4 per CSRC, plus the
			// extension.
			iRtpPackSize = rtpHeader.readHeader(is);

			if(iRtpPackSize < 0) {
				return -3;
			}

			long lBytesToReadOffset;
			// This leaves only the payload length; an interleaved length of 1400 with a 12-byte
			// header gives 1388.
			iRtpPackSize = iRtspPackSize - iRtpPackSize;

			if (bRtpPayload == -1) {
				// First payload type encountered will be sought after exclusively.  All others to be ignored;
				bRtpPayload=rtpHeader._payloadType;
			} else {
				if(bRtpPayload!=rtpHeader._payloadType) {
					// Different payload to what we're looking for so ignore / skip it
					lBytesToReadOffset = ResourceUtils.skipBytes(is, iRtpPackSize);
					if (lBytesToReadOffset < iRtpPackSize) {
						return -4;
					}

					continue;
				}
			}

			// Extra bytes are dropped from the front of the payload and taken off its length; 1388
			// with 4 extra leaves 1384 to read.
			if (iExtraBytesToSkipAfterHeader > 0) {

				lBytesToReadOffset = ResourceUtils.skipBytes(is, iExtraBytesToSkipAfterHeader);
				if (lBytesToReadOffset < iExtraBytesToSkipAfterHeader) {
					return -5;
				}
				iRtpPackSize -= lBytesToReadOffset;
			}

			// end is exclusive. When the payload would cross it nothing is read, and the packet's
			// payload stays unread in the stream.
			if(start+iRtpPackSize>end) {
				Log.d(RtspUtils.class.getSimpleName(), "frame too large for buffer: " + (start + iRtpPackSize));
				return -9;
			}

			// Payloads are appended back to back, so start and the running total both advance by
			// the bytes read.
			count= ResourceUtils.readIntoBuffer(is, scratchBuffer, start, iRtpPackSize);

			if(count<iRtpPackSize)
				return -10;
			start+=count;
			nNumBytesRead+=count;

			// Without bUntilMarkerBit exactly one accepted packet is read; with it, reading stops
			// at the packet carrying the marker bit.
			if(!bUntilMarkerBit || rtpHeader._marker)
				break;

			// Couldn't find end of frame/partition within nMaxPackets packets
			if (nMaxPackets <= 0) {
				return -11;
			}
			// Skipped channels, payload types and RTSP messages do not use up the budget; only
			// accepted packets without the marker do. At most nMaxPackets+1 accepted packets are
			// gathered, and the last of them must carry the marker.
			nMaxPackets--;
		}

		return nNumBytesRead;
	}
	/**
	 * Writes one interleaved packet: '$', the channel, the 2-byte length of RTP header plus
	 * payload, the header, then length bytes of scratchBuffer from start. Returns false when the
	 * header cannot be encoded.
	 */
	public static boolean writeRtspOverTcpRtpPacket(OutputStream os, byte byPacketNumber, RtpHeader rtpHeader, byte[] scratchBuffer, int start, int length) throws IOException {

		final byte b0='$';
		byte[] wrbuf=new byte[4];


		// A first pass with a null stream only measures the header, so the length prefix can be
		// written ahead of it; a plain 12-byte header with 1000 payload bytes gives 1012.
		int nLength=rtpHeader.writeHeader(null);
		if(nLength<0)
			return false;

		wrbuf[0]=b0;
		wrbuf[1]=byPacketNumber;
		nLength+=length;
		ByteUtils.writeIntTo2BytesBigEndian(nLength,wrbuf,2);
		os.write(wrbuf,0,4);

		if(rtpHeader.writeHeader(os)<0)
			return false;

		os.write(scratchBuffer,start,length);

		return true;
	}

    // Reads RTP packets until a whole video frame is in scratchBuffer from start on, with H264/H265 NAL units
    // given 00 00 00 01 start codes.  Returns the frame length or <0 on error.
    public static int getRtspOverTcpRtpPacketVideo(InputStream is, byte[] scratchBuffer, int start, int end, int nMaxPackets, byte byVideoPackChannel, byte byVideoRtpPayload, VIDEO_FORMAT videoFormat, byte byAudioPackChannel, byte byAudioRtpPayload, RtspAudioCallback rtspAudioCallback) throws IOException {

        // Each packet is read on its own, on any channel, into the buffer at packetStart. The
        // channel and payload type left in these holders then decide its fate: video is rewritten
        // in place, audio goes to the callback, and anything else is overwritten by the next
        // packet.
        Ptr<Byte> packetChannelOut =new Ptr<>();
        Ptr<RtpHeader> rtpHeaderOut = new Ptr<>(new RtpHeader());

        // Only packets that reach the bottom of the inner loop use up a try. The fragment branches
        // continue before that check, and frameLoop restarts keep the count as it was.
        int remainingTries = nMaxPackets;
        int destNalUnitStartIndex;

        frameLoop:
        while( true ) {
            // The frame (re)starts at the beginning of the buffer
            int endPacketLocation = start;

            while( true ) {
                // Cancellation returns the length of the partial frame, not an error.
                if( WebCamUtils.isThreadCancelled() )
                    return endPacketLocation-start;

                int packetStart = endPacketLocation;
                // The arguments ask for one packet on any channel, with no extra skip and no wait
                // for the marker, so the payload lands at packetStart and numBytesReadPacket is
                // its length.
                int numBytesReadPacket = getRtspOverTcpRtpPacket(is, scratchBuffer, packetStart, end, 1,(byte)-1, 0, false, packetChannelOut, rtpHeaderOut);

                if(numBytesReadPacket<0) {
                    return numBytesReadPacket;
                }

                byte packetChannel = packetChannelOut.get();
                byte payloadType = rtpHeaderOut.get()._payloadType;

                // Channel and payload type must both match. On the video channel, payload types
                // other than the wanted one are overwritten by the next packet.
                if(packetChannel==byVideoPackChannel) {
                    if(payloadType==byVideoRtpPayload) {

                        if( videoFormat== VIDEO_FORMAT.VIDEO_H264 ) {
                            // endPacketLocation first covers the raw payload; the branches below
                            // adjust it as they add start codes or strip fragment bytes.
                            endPacketLocation = packetStart+numBytesReadPacket;

                            if(numBytesReadPacket<1)
                                return -9;
                            byte b0 = scratchBuffer[packetStart];
                            // The low 5 bits of the first payload byte give the H264 NAL or packet
                            // type: 28 FU-A, 29 FU-B, 24 STAP-A, 25 STAP-B, and anything else is a
                            // single NAL unit.
                            byte b0TypeFlag = (byte) (b0 & 0x1F);
                            if( b0TypeFlag == 28 ) {

                                // Fragmentation Unit FU-A
                                if(numBytesReadPacket<2)
                                    return -9;
                                byte bNALHeader=0;
                                byte b1 = scratchBuffer[packetStart+1];
                                // In the FU header, bit 7 marks the start, bit 6 the end, and the
                                // low 5 bits give the original NAL type.
                                byte b1_Start = (byte)((b1&0x80)>>7);
                                byte b1_End = (byte)((b1&0x40)>>6);

                                byte b1_Type = (byte)(b1&0x1F);
                                if(b1_Start!=0) {
                                    // A start fragment after other data restarts the frame
                                    if(packetStart>start) {
                                        System.arraycopy(scratchBuffer,packetStart, scratchBuffer,start, numBytesReadPacket);
                                        packetStart=start;
                                        endPacketLocation=start+numBytesReadPacket;
                                    }
                                    // The rebuilt NAL header takes the F and NRI bits from the FU
                                    // indicator and the type from the FU header; indicator 0x7C
                                    // with FU header 0x85 gives 0x60|0x05 = 0x65.
                                    bNALHeader=b1_Type;
                                    bNALHeader|=(byte)(b0&0xE0);
                                    // Shift RTP payload on by 3 so that there's room for 00 00 00 01 + bNALHeader in place of the 2 FU bytes
                                    if(packetStart+numBytesReadPacket+3>end)
                                        return -9;
                                    numBytesReadPacket-=2;
                                    // Net growth is 3 bytes. A 1000-byte fragment at start keeps
                                    // 998 payload bytes, moved to start+5, and ends at start+1003;
                                    // arraycopy copes with the overlapping ranges.
                                    System.arraycopy(scratchBuffer,packetStart+2, scratchBuffer,packetStart+5, numBytesReadPacket);
                                    endPacketLocation+=3;

                                    scratchBuffer[packetStart]=0;
                                    scratchBuffer[packetStart+1]=0;
                                    scratchBuffer[packetStart+2]=0;
                                    scratchBuffer[packetStart+3]=1;
                                    scratchBuffer[packetStart+4]=bNALHeader;
                                } else {
                                    // No start fragment seen yet
                                    if(packetStart==start)
                                        continue frameLoop;
                                    // RTP payload shift back (over FU indicator & FU header bytes).
                                    numBytesReadPacket-=2;
                                    // Middle and end fragments are appended behind the earlier
                                    // ones, so the frame shrinks by the 2 bytes stripped here.
                                    System.arraycopy(scratchBuffer,packetStart+2, scratchBuffer,packetStart, numBytesReadPacket);
                                    endPacketLocation-=2;
                                }
                                // The end bit closes the frame and returns its length from start,
                                // start codes included.
                                if(b1_End!=0) {
                                    byte bFrameNalHeader=scratchBuffer[start+4];
                                    return endPacketLocation-start;
                                }
                                // Without the end bit the next packet is read; this path bypasses
                                // the try counter below.
                                continue;

                            } else if(b0TypeFlag == 29) {

                                // Fragmentation Unit FU-B
                                if(numBytesReadPacket<4)
                                    return -9;
                                // FU-B carries a 2-byte decoding order number after the FU header,
                                // hence the 4-byte checks and shifts.
                                byte bNALHeader=0;
                                byte b1 = scratchBuffer[packetStart+1];
                                byte b1_Start = (byte)((b1&0x80)>>7);
                                byte b1_End = (byte)((b1&0x40)>>6);
                                byte b1_Type = (byte)(b1&0x1F);
                                if(b1_Start!=0) {
                                    // A start fragment after other data restarts the frame
                                    if(packetStart>start) {
                                        System.arraycopy(scratchBuffer,packetStart, scratchBuffer,start, numBytesReadPacket);
                                        packetStart=start;
                                        endPacketLocation=start+numBytesReadPacket;
                                    }
                                    bNALHeader=b1_Type;
                                    bNALHeader|=(byte)(b0&0xE0);
                                    // Replace the 4 FU-B bytes with 00 00 00 01 + bNALHeader
                                    if(packetStart+numBytesReadPacket+1>end)
                                        return -9;
                                    numBytesReadPacket-=4;
                                    // Net growth is 1 byte: 4 bytes are stripped and 5 are
                                    // written.
                                    System.arraycopy(scratchBuffer,packetStart+4, scratchBuffer,packetStart+5, numBytesReadPacket);
                                    endPacketLocation+=1;

                                    scratchBuffer[packetStart]=0;
                                    scratchBuffer[packetStart+1]=0;
                                    scratchBuffer[packetStart+2]=0;
                                    scratchBuffer[packetStart+3]=1;
                                    scratchBuffer[packetStart+4]=bNALHeader;
                                } else {
                                    // No start fragment seen yet
                                    if(packetStart==start)
                                        continue frameLoop;
                                    // RTP payload shift back (over the 4 FU-B bytes).
                                    numBytesReadPacket-=4;
                                    System.arraycopy(scratchBuffer,packetStart+4, scratchBuffer,packetStart, numBytesReadPacket);
                                    endPacketLocation-=4;
                                }
                                if(b1_End!=0) {
                                    byte bFrameNalHeader=scratchBuffer[start+4];
                                    return endPacketLocation-start;
                                }
                                continue;

                            } else if( b0TypeFlag == 24 ) {

                                // Aggregation packet (STAP-A)
                                byte[] aggregatePacket = new byte[numBytesReadPacket-1];
                                // The STAP-A header byte is dropped and the rest copied out first.
                                // The rebuilt units, each with a 4-byte start code in place of its
                                // 2-byte size, are written over the same region from packetStart
                                // and grow past it.
                                System.arraycopy(scratchBuffer,packetStart+1, aggregatePacket,0, aggregatePacket.length);

                                // The helper returns the rebuilt length from packetStart, and any
                                // fragment bytes gathered before packetStart stay in the returned
                                // frame.
                                destNalUnitStartIndex = h264_handle_aggregated_packet(aggregatePacket, aggregatePacket.length, scratchBuffer, packetStart,end,0);
                                if(destNalUnitStartIndex<0)
                                    return destNalUnitStartIndex;

                                endPacketLocation = packetStart+destNalUnitStartIndex;
                                return endPacketLocation-start;
                            } else if( b0TypeFlag == 25 ) {
                                // STAP-B is not unpacked; the bytes gathered so far are returned,
                                // this packet included as received.
                                return endPacketLocation-start;
                            } else {
                                // Single NAL unit, prefix it with 00 00 00 01
                                if(packetStart+numBytesReadPacket+4>end)
                                    return -9;
                                // A single NAL unit ends the call at once, behind whatever was
                                // gathered from start; a 30-byte unit becomes 34 bytes.
                                System.arraycopy(scratchBuffer,packetStart+0, scratchBuffer,packetStart+4, numBytesReadPacket);
                                endPacketLocation+=4;
                                scratchBuffer[packetStart]=0;
                                scratchBuffer[packetStart+1]=0;
                                scratchBuffer[packetStart+2]=0;
                                scratchBuffer[packetStart+3]=1;
                                return endPacketLocation-start;
                            }
                        }
                        else if( videoFormat == VIDEO_FORMAT.VIDEO_H265 ) {

                            endPacketLocation = packetStart+numBytesReadPacket;

                            if(numBytesReadPacket<1)
                                return -9;
                            byte b0 = scratchBuffer[packetStart];
                            // H265 puts the type in bits 1 to 6 of the 2-byte payload header. Type
                            // 49 is a fragmentation unit and 48 an aggregation packet, 50 is
                            // returned as received, and anything else is a single NAL unit.
                            byte b0TypeFlag = (byte) ((b0>>1)&0x003F);    // 0x1F for h264

                            if( b0TypeFlag == 49 ) {

                                // Fragmentation Unit
                                if(numBytesReadPacket<3)
                                    return -9;
                                byte b2 = scratchBuffer[packetStart+2];
                                // FU header byte 2: 0x80 marks the start, 0x40 the end, and the
                                // low 6 bits give the original type.
                                byte b2_Start = (byte)(b2&0x80);
                                byte b2_End = (byte)(b2&0x40);
                                int b2_fuType = (b2&0x3F);

                                if(b2_Start!=0) {
                                    // A start fragment after other data restarts the frame
                                    if(packetStart>start)
                                        continue frameLoop;

                                    // Rebuild the 2 byte NAL unit header from the payload header and the FU type
                                    byte[] headerTypeByte=new byte[2];
                                    headerTypeByte[1]=scratchBuffer[start+1];
                                    headerTypeByte[0]=(byte)(b2_fuType<<1);
                                    // packetStart equals start here, so these bytes are the
                                    // payload header. The rebuilt first byte keeps its 0x81 bits
                                    // and puts the FU type in bits 1 to 6; header 0x62 0x01 with
                                    // type 19 gives 0x26 0x01.
                                    headerTypeByte[0]|=(byte)(scratchBuffer[start+0]&0x81);

                                    // Replace the 3 FU bytes with 00 00 00 01 + the 2 byte NAL unit header
                                    if(packetStart+numBytesReadPacket+3>end)
                                        return -9;
                                    numBytesReadPacket-=3;
                                    // Net growth is 3 bytes: the 3 FU bytes give way to a 4-byte
                                    // start code and the 2-byte NAL header.
                                    System.arraycopy(scratchBuffer,packetStart+3, scratchBuffer,packetStart+6, numBytesReadPacket);
                                    endPacketLocation+=3;

                                    scratchBuffer[packetStart]=0;
                                    scratchBuffer[packetStart+1]=0;
                                    scratchBuffer[packetStart+2]=0;
                                    scratchBuffer[packetStart+3]=1;
                                    scratchBuffer[packetStart+4]=headerTypeByte[0];
                                    scratchBuffer[packetStart+5]=headerTypeByte[1];
                                } else {
                                    // No start fragment seen yet
                                    if(packetStart==start)
                                        continue frameLoop;
                                    // RTP payload shift back (over the 3 FU bytes).
                                    numBytesReadPacket-=3;
                                    System.arraycopy(scratchBuffer,packetStart+3, scratchBuffer,packetStart, numBytesReadPacket);
                                    endPacketLocation-=3;
                                }
                                if(b2_End!=0) {
                                    byte bFrameNalHeader=scratchBuffer[start+4];
                                    return endPacketLocation-start;
                                }
                                continue;

                            } else if( b0TypeFlag == 48 ) {

                                // Aggregation Packet
                                if(numBytesReadPacket<2)
                                    return -9;
                                // The 2-byte payload header is skipped. The copy has 2 spare bytes
                                // at its end and only length-2 bytes are parsed, through the H264
                                // helper, since both formats prefix each unit with a 2-byte size.
                                byte[] aggregatePacket = new byte[numBytesReadPacket];
                                System.arraycopy(scratchBuffer,packetStart+2, aggregatePacket,0, aggregatePacket.length-2);

                                destNalUnitStartIndex = h264_handle_aggregated_packet(aggregatePacket, aggregatePacket.length-2, scratchBuffer, packetStart,end,0);
                                if(destNalUnitStartIndex<0)
                                    return destNalUnitStartIndex;

                                endPacketLocation = packetStart+destNalUnitStartIndex;
                                return endPacketLocation-start;
                            } else if(b0TypeFlag == 50){
                                // Type 50 returns the gathered bytes with this packet as received.
                                return endPacketLocation-start;
                            } else {
                                // Single NAL unit, prefix it with 00 00 00 01
                                if(packetStart+numBytesReadPacket+4>end)
                                    return -9;
                                System.arraycopy(scratchBuffer,packetStart+0, scratchBuffer,packetStart+4, numBytesReadPacket);
                                endPacketLocation+=4;
                                scratchBuffer[packetStart]=0;
                                scratchBuffer[packetStart+1]=0;
                                scratchBuffer[packetStart+2]=0;
                                scratchBuffer[packetStart+3]=1;
                                return endPacketLocation-start;
                            }
                        }
                        else if( videoFormat == VIDEO_FORMAT.VIDEO_JPEG )
                        {
                            // The RTP JPEG header is 8 bytes: a type-specific byte, a 3-byte
                            // fragment offset, then type, Q, width and height bytes.
                            if(numBytesReadPacket<8)
                                return -9;
                            // Clear the type specific byte so the first 4 bytes give the fragment offset
                            scratchBuffer[packetStart]=0;
                            // With the first byte zeroed, the 4-byte big-endian read is the
                            // fragment offset, and 0 marks the first fragment.
                            boolean bFirstFragment=(ByteUtils.convert4BytesBigEndianToInt(scratchBuffer, packetStart)==0);
                            if(bFirstFragment) {
                                // The first fragment keeps its 8-byte header at the front of the
                                // frame. A first fragment that arrives after other data is moved
                                // to start, replacing what came before.
                                if(packetStart>start) {
                                    // New frame begins, move it to the start of the buffer
                                    System.arraycopy(scratchBuffer,packetStart, scratchBuffer,start, numBytesReadPacket);
                                    endPacketLocation=start+numBytesReadPacket;
                                } else {
                                    endPacketLocation=packetStart+numBytesReadPacket;
                                }
                            } else {
                                // Drop the 8 byte JPEG header
                                numBytesReadPacket-=8;
                                // Later fragments are appended without their header, so 1008 bytes
                                // become 1000.
                                System.arraycopy(scratchBuffer,packetStart+8, scratchBuffer,packetStart, numBytesReadPacket);
                                endPacketLocation=packetStart+numBytesReadPacket;
                            }

                            // The marker bit ends the frame; otherwise the loop reads on and uses
                            // a try.
                            if(rtpHeaderOut.get()._marker)
                                return endPacketLocation-start;
                        }
                        else // Plain RTP payload
                        {
                            // VIDEO_MPEG4 and any other format land here: payloads are
                            // concatenated unchanged until the marker bit.
                            endPacketLocation=packetStart+numBytesReadPacket;
                            if(rtpHeaderOut.get()._marker)
                                return endPacketLocation-start;
                        }
                    } else {
                        // Other payload type on the video channel is dropped
                        endPacketLocation=packetStart;
                    }
                }
                else
                {
                    // Packets on other channels are not kept; the next packet is read over them at
                    // packetStart.
                    endPacketLocation=packetStart;
                    if(packetChannel==byAudioPackChannel && payloadType==byAudioRtpPayload && rtspAudioCallback !=null) {
                        // The callback sees the payload in scratchBuffer before the next read
                        // overwrites it, so it has to copy whatever it keeps.
                        rtspAudioCallback.handleAudio( scratchBuffer, packetStart, numBytesReadPacket, packetChannel, payloadType);

                        // No video wanted, so return after the audio
                        if(byVideoRtpPayload==-1 ) {
                            // Returning 0 after audio lets a caller that passes a video payload of
                            // -1 take one audio packet per call.
                            return 0;
                        }
                    }
                }

                // Couldn't find end of frame within nMaxPackets packets
                if (remainingTries <= 0) {
                    return -11;
                }
                remainingTries--;
            }
        }
    }

    /**
     * Unpacks an aggregation payload of 2-byte big-endian sizes, each followed by its NAL unit,
     * into scratchBufferCombined from start. Each unit gets a 00 00 00 01 prefix, and paddingLen
     * bytes after each unit are skipped. Returns the bytes written, or -9 when a size runs past
     * the remaining input or the output would reach end. Units of 5 and 7 bytes (16 input bytes)
     * become 20 output bytes.
     */
    public static int h264_handle_aggregated_packet(byte[] aggregatePacket, int aggregationLen, byte[] scratchBufferCombined, int start, int end, int paddingLen) {
        int destNalUnitStartIndex = start;
        int srcNalUnitStartIndex = 0;
        int destAggStartIndex = 0;
        // Stops once 2 bytes or fewer remain, so a trailing size field with no data is ignored.
        while( aggregationLen>2 )
        {
            int nalUnitSize = ByteUtils.convert2BytesBigEndianToInt(aggregatePacket, srcNalUnitStartIndex);
            // The size must fit in what is left after its own 2 bytes.
            if(nalUnitSize>aggregationLen-2)
                return -9;
            // destAggStartIndex is the running output length, 4 for the start code plus the unit,
            // checked before anything is written. The >= test keeps the output strictly below end.
            destAggStartIndex+=nalUnitSize+4;
            int h264FrameAllocatedStartIndex = start;
            if(h264FrameAllocatedStartIndex+destAggStartIndex>=end)
                return -9;

            srcNalUnitStartIndex+=2;
            aggregationLen -= 2;
            // Each NAL unit gets a 00 00 00 01 start code
            destNalUnitStartIndex++;
            scratchBufferCombined[destNalUnitStartIndex-1]=0;
            scratchBufferCombined[destNalUnitStartIndex]=0;
            destNalUnitStartIndex++;
            scratchBufferCombined[destNalUnitStartIndex]=0;
            destNalUnitStartIndex++;
            scratchBufferCombined[destNalUnitStartIndex]=1;
            destNalUnitStartIndex++;

            System.arraycopy(aggregatePacket,srcNalUnitStartIndex, scratchBufferCombined,destNalUnitStartIndex, nalUnitSize);
            destNalUnitStartIndex+=nalUnitSize;
            // Both calls above pass a paddingLen of 0.
            aggregationLen -= nalUnitSize+paddingLen;
            srcNalUnitStartIndex+=nalUnitSize+paddingLen;

        }
        // The result is a length relative to start, not an index.
        return destAggStartIndex;
    }

    /**
     * Receives each audio payload in place in the shared scratch buffer, delimited by offset and
     * length; the next read overwrites those bytes.
     */
    public static interface RtspAudioCallback {
        public void handleAudio(byte[] buffer, int offset, int length, byte bPacketChannel, byte bPayloadType);
    }

    /**
     * Selects how getRtspOverTcpRtpPacketVideo rebuilds frames. VIDEO_MPEG4 has no branch of its
     * own and is concatenated like plain payloads.
     */
    public static enum VIDEO_FORMAT {VIDEO_JPEG, VIDEO_H264, VIDEO_MPEG4, VIDEO_H265}

    /**
     * Per-connection request state: the next CSeq, starting at 1, and the session id that
     * getRequestAsString adds to each request.
     */
    static public class RtspState {
		int _iCSeq=1;
		String _strSessionId;
		public void setSessionId(String strSessionId) {
			_strSessionId=strSessionId;
		}
		public String getSessionId() { return _strSessionId; }
	}
	/**
	 * The status code, upper-cased headers and optional body of one RTSP response.
	 */
	static public class RtspResponse {
		int _iStatusCode;
		String _strStatusDescr;
		ArrayList<Tuple<String,String>>_responseHeaders;
		String _strContent;

		public int getStatusCode() {
			return _iStatusCode;
		}
		public ArrayList<Tuple<String, String>> getResponseHeaders() {
			return _responseHeaders;
		}
		public String getFirstResponseHeader(String fldname) {
			// Keys are stored upper case, so the name is upper-cased before the lookup.
			Tuple<String,String> tpl=getFirstHeader(_responseHeaders,fldname.toUpperCase());
			return(tpl!=null?tpl.get2():null);
		}
		public String getContent() {
			return _strContent;
		}

        /**
         * Parses one response: the status line, headers up to the empty line, then a body only
         * when Content-Length is present. Returns null on end of stream, on a start that is
         * neither "RTSP" nor a skippable packet, or on a non-numeric status code.
         */
        public static RtspResponse readResponse(InputStream is) throws IOException {
			int endLoop;
			int i;
			int count=0;

			// Records -1 for version and status before parsing; the parsed pair is stored once the
			// status line has been read.
			WebCamUtils.getLastUrlResponse().set(null, -1, -1, null);

			byte[] bReadBuf= ResourceUtils.getReadBuf();
			int removeRtpPacketIterator=0;
			while(removeRtpPacketIterator<15 && WebCamUtils.isThreadCancelled()==false) {
				// Five bytes are read: "RTSP" plus the byte after it, which leaves the version as
				// the next bytes.
				count= ResourceUtils.readIntoBuffer(is, bReadBuf,0,5);
				if(count<5 || bReadBuf[0]!='R' || bReadBuf[1]!='T' || bReadBuf[2]!='S' || bReadBuf[3]!='P')
				{
					// Clear off TCP RTP packets preceding the response
					if(count==5 && bReadBuf[0]=='$' && bReadBuf[1]<=2)
					{
						// A '$' header with a channel byte of at most 2 is an interleaved packet
						// ahead of the reply. Four header bytes and one payload byte are already
						// read, hence the length minus 1, and at most 15 such packets are skipped.
						int packetsize=ByteUtils.convert2BytesBigEndianToInt(bReadBuf,2)-1;
						long res= ResourceUtils.skipBytes(is, packetsize);
						if(res<packetsize)
							return null;
						removeRtpPacketIterator++;
						continue;
					}
					return null;
				}
				break;
			}
			// Get the RTSP version.
			for(endLoop=0,i=0; i<bReadBuf.length && endLoop==0;i++)
			{ if((count= is.read())<0)
				return null;
				else if(count==(int)' ')
				endLoop=1;
			bReadBuf[i]=(byte)count;
			}
			// bReadBuf holds the version up to the space, for example "1.0 ", so its digits at
			// positions 0 and 2 give 10.
			int version=(bReadBuf[0]-'0')*10+(bReadBuf[2]-'0');
			// Get the response code.
			for(endLoop=0,i=0; i<bReadBuf.length && endLoop==0;i++)
			{ if((count= is.read())<0)
				return null;
				else if(count==(int)' ' || count==(int)'\n')
			endLoop=1;
			bReadBuf[i]=(byte)count;
			}
			// The code runs to a space or a newline, so "200 " gives 200. Anything unparsable
			// gives -1, which is recorded and then yields null.
			int statusCode=StringUtils.toint(new String(bReadBuf,0,i).trim(),-1);
			WebCamUtils.getLastUrlResponse().set(null, version, statusCode, null);

			if(statusCode<0)
				return null;

			RtspResponse resp=new RtspResponse();
			resp._iStatusCode=statusCode;

			// Read the status description, unless the status line has already ended.
			for(endLoop=(count==(int)'\n'?2:0),i=0; i<bReadBuf.length && endLoop==0;i++)
			{ if((count= is.read())<0)
				return null;
				else if(count==(int)'\n')
				endLoop=2;
			bReadBuf[i]=(byte)count;
			}
			// When the code ended with a newline the description loop is skipped and this is built
			// from an empty range; trim removes the trailing \r.
			resp._strStatusDescr=new String(bReadBuf,0,i).trim();

			// Read the header block up to the empty line ending it.
			StringBuilder sbHeaders=new StringBuilder();
			// endLoop starts at 1 because the status line's newline is already read. \r is
			// ignored, \n or a zero byte counts as a line end, and any other character resets the
			// count, so two line ends in a row (the empty line) stop the loop, as does reaching
			// 2048 characters.
			for(endLoop=1,i=0; i<2048 && endLoop<2;i++)
			{ if((count= is.read())<0)
				return null;
			sbHeaders.append((char)count);
			if(count==(int)'\r')
				continue;
			else if(count==(int)'\n' || count==0)
				endLoop++;
			else
				endLoop=0;
			}
			// Parse headers into a list.
			String strHeaders = sbHeaders.toString();
			resp._responseHeaders=createRtspHeaders();

			// Lines with no colon, or that start with one, are dropped. Keys are upper-cased and
			// values trimmed, and duplicate keys are kept in order.
			String[]lines=strHeaders.split("\r?\n");
			for(String line : lines)
			{
				i=line.indexOf(":");
				if(i>0)
				{
					String key=line.substring(0,i).toUpperCase();
					String val=line.substring(i+1).trim();
					Tuple<String,String> tpl=new Tuple<String,String>(key,val);
					resp._responseHeaders.add(tpl);
				}
			}

			resp._strContent=null;
			Tuple<String,String> tpl=getFirstHeader(resp._responseHeaders,"CONTENT-LENGTH");
			if(tpl!=null)
			{
				// A missing header leaves the content null, 0 gives an empty string, and an
				// unparsable value (-1) also leaves it null.
				int iContentLength=StringUtils.toint(tpl.get2(),-1);
				if(iContentLength==0)
					resp._strContent="";
				else if(iContentLength>0)
					resp._strContent= ResourceUtils.readAsStringFromInputStream(is, iContentLength, iContentLength);
			}
			return resp;
		}

	}
	/**
	 * Decoded fields of one RTP fixed header, with its CSRC list and header extension. The raw and
	 * list buffers are kept and reused between packets, growing only when needed.
	 */
	static public class RtpHeader {
		public boolean _padding;
		public boolean _extension;
		public byte _version;
		public int _contributingSourceIdCount;
		public boolean _marker;
		public byte _payloadType;
		public int _sequenceNumber;
		public int _timestamp;
		public int _sourceId;
		public byte[] _contributingSourceIdBytes;
		public int _extensionProfileId;
		public int _extensionDataCount;
		public byte[] _extensionDataBytes;

		public byte[] _rawRtpHeader;
		public byte[] _rawExtensionHeader;

		/**
		 * Reads a header whose extension carries the payload length, then reads that many payload
		 * bytes into scratchBuffer at start; no interleaved prefix precedes the header here.
		 * Returns -1 on a bad header, -9 without extension data, -10 when the payload would not
		 * fit the array, and otherwise the readIntoBuffer count.
		 */
		public int readHeaderAndPayload(InputStream is, int lengthOffset, byte[] scratchBuffer, int start) throws IOException {
			int count=readHeader(is);
			if(count>0) {
				if(_extension==false || _extensionDataCount==0)
					return -9;
				// Payload length is stored little endian in the extension data
				int oneByPayloadLen=((_extensionDataBytes[lengthOffset+3]&0xFF)<<24) | ((_extensionDataBytes[lengthOffset+2]&0xFF)<<16) | ((_extensionDataBytes[lengthOffset+1]&0xFF)<<8) | (_extensionDataBytes[lengthOffset+0]&0xFF);
				if(start+oneByPayloadLen>scratchBuffer.length)
					return -10;
				count=ResourceUtils.readIntoBuffer(is, scratchBuffer, start, oneByPayloadLen);
			} else {
				count=-1;
			}
			return count;
		}

		/**
		 * Appends payloads until the marker bit, locking onto the first payload type read. Type 0
		 * doubles as "not yet chosen", so a first packet of type 0 does not fix the choice. Stops
		 * on thread interrupt and returns the total, or the negative code from
		 * readHeaderAndPayload.
		 */
		public int readPayloadsUntilMarker(InputStream is, int lengthOffset, byte[] scratchBuffer, int start) throws IOException {
			int nNumBytesReadAllPayloads=0;
			byte payloadType=0;
			int nNumBytesReadThisPayload;
			while(Thread.currentThread().isInterrupted()==false) {
				if( (nNumBytesReadThisPayload=readHeaderAndPayload(is, lengthOffset, scratchBuffer, start))<0 )
					return nNumBytesReadThisPayload;

				if(payloadType==0) {
					payloadType=_payloadType;
				} else if(payloadType==_payloadType) {

				} else {
					// A skipped packet leaves start unchanged, so the next read overwrites it.
					continue;
				}

				start+=nNumBytesReadThisPayload;
				nNumBytesReadAllPayloads+=nNumBytesReadThisPayload;

				if(_marker)
					break;
			}
			return(nNumBytesReadAllPayloads);
		}

		/**
		 * Same loop, with the payload type given by the caller; any read error becomes -1.
		 */
		public int readPayloadsUntilMarker(InputStream is, byte bPayloadType, int lengthOffset, byte[] scratchBuffer, int start) throws IOException {
			int nNumBytesReadAllPayloads=0;
			int nNumBytesReadThisPayload;
			while(Thread.currentThread().isInterrupted()==false) {
				if( (nNumBytesReadThisPayload=readHeaderAndPayload(is, lengthOffset, scratchBuffer, start))<0 )
					return -1;

				if( _payloadType!=bPayloadType )
					continue;

				start+=nNumBytesReadThisPayload;
				nNumBytesReadAllPayloads+=nNumBytesReadThisPayload;

				if(_marker)
					break;
			}
			return(nNumBytesReadAllPayloads);
		}

		/**
		 * Reads the 12 fixed bytes, then 4 bytes per CSRC, then for an extension its 4-byte header
		 * and 4 bytes per data word. Returns the total, so 1 CSRC and a 2-word extension give
		 * 12+4+4+8 = 28. Returns -1 on a short read or a version other than 2.
		 */
		public int readHeader(InputStream is) throws IOException {
			int i=0;
			int count;
			if(_rawRtpHeader==null)
				_rawRtpHeader=new byte[12];
			if( (count= ResourceUtils.readIntoBuffer(is, _rawRtpHeader,0,12))!=12)
				return -1;
			i+=count;
			_version =(byte)((_rawRtpHeader[0]>>6)&0x03);
			if(_version!=2)
				return -1;
			_padding =((((_rawRtpHeader[0]>>5)&0x01)>0));
			_extension =(((_rawRtpHeader[0]>>4)&0x01)>0);
			// The CSRC count is the low 4 bits, so a packet lists at most 15 entries.
			_contributingSourceIdCount =(byte)((_rawRtpHeader[0]&0x0F));
			_marker =(((_rawRtpHeader[1]>>7)&0x01)>0);
			_payloadType =(byte)((_rawRtpHeader[1]&0x7F));
			_sequenceNumber =((((int)_rawRtpHeader[2]&0xFF)<<8) | ((int)_rawRtpHeader[3]&0xFF));
			_timestamp =((((int)_rawRtpHeader[4]&0xFF)<<24) | (((int)_rawRtpHeader[5]&0xFF)<<16) | (((int)_rawRtpHeader[6]&0xFF)<<8) | ((int)_rawRtpHeader[7]&0xFF));
			_sourceId =((((int)_rawRtpHeader[8]&0xFF)<<24) | (((int)_rawRtpHeader[9]&0xFF)<<16) | (((int)_rawRtpHeader[10]&0xFF)<<8) | ((int)_rawRtpHeader[11]&0xFF));

			if(_contributingSourceIdCount>0)
			{
				int contributingSourceIdBytesLen=4*_contributingSourceIdCount;
				if(_contributingSourceIdBytes==null || _contributingSourceIdBytes.length<contributingSourceIdBytesLen )
					_contributingSourceIdBytes =new byte[contributingSourceIdBytesLen];
				if( (count=ResourceUtils.readIntoBuffer(is, _contributingSourceIdBytes,0,contributingSourceIdBytesLen))!=contributingSourceIdBytesLen)
					return -1;
				i+=count;
			}

			// Without an extension the extension fields are zeroed, so no values from an earlier
			// packet remain.
			if(_extension==false)
			{
				_extensionProfileId=0;
				_extensionDataCount=0;
			}
			else
			{
				if(_rawExtensionHeader==null)
					_rawExtensionHeader=new byte[4];
				if( (count= ResourceUtils.readIntoBuffer(is, _rawExtensionHeader,0,4))!=4)
					return -1;
				i+=count;
				_extensionProfileId =(((int)_rawExtensionHeader[0]&0xFF)<<8) | ((int)_rawExtensionHeader[1]&0xFF);
				_extensionDataCount =(((int)_rawExtensionHeader[2]&0xFF)<<8) | ((int)_rawExtensionHeader[3]&0xFF);
				int extensionDataBytesLen=4*_extensionDataCount;
				if(_extensionDataBytes==null || _extensionDataBytes.length<extensionDataBytesLen )
					_extensionDataBytes =new byte[extensionDataBytesLen];
				if( (count=ResourceUtils.readIntoBuffer(is, _extensionDataBytes,0,extensionDataBytesLen))!=extensionDataBytesLen)
					return -1;
				i+=count;
			}
			return i;
		}

		// write header, return byte count written or <0 on failure.  If os==null then does everything (except os.write) and just returns byt count of header
		int writeHeader(OutputStream os) throws IOException {
			byte written;
			// count starts at the fixed 12 bytes, and CSRC and extension bytes are added only when
			// present; 2 CSRCs and a 1-word extension give 12+8+4+4 = 28.
			int count=12;
			if(_rawRtpHeader==null)
				_rawRtpHeader=new byte[12];
			written =(byte)((_version &0x03)<<6);
			written |=(byte)((_padding ?1:0)<<5);
			written |=(byte)((_extension ?1:0)<<4);
			written |=(byte)(_contributingSourceIdCount &0x0F);
			_rawRtpHeader[0]=written;

			written =(byte)((_marker ?1:0)<<7);
			written |=(byte)(_payloadType &0x7F);
			_rawRtpHeader[1]=written;

			written =(byte)((_sequenceNumber >>8)&0xFF);
			_rawRtpHeader[2]=written;

			written =(byte)((_sequenceNumber )&0xFF);
			_rawRtpHeader[3]=written;

			written =(byte)((_timestamp >>24)&0xFF);
			_rawRtpHeader[4]=written;

			written =(byte)((_timestamp >>16)&0xFF);
			_rawRtpHeader[5]=written;

			written =(byte)((_timestamp >>8)&0xFF);
			_rawRtpHeader[6]=written;

			written =(byte)((_timestamp )&0xFF);
			_rawRtpHeader[7]=written;

			written =(byte)((_sourceId >>24)&0xFF);
			_rawRtpHeader[8]=written;

			written =(byte)((_sourceId >>16)&0xFF);
			_rawRtpHeader[9]=written;

			written =(byte)((_sourceId >>8)&0xFF);
			_rawRtpHeader[10]=written;

			written =(byte)((_sourceId )&0xFF);
			_rawRtpHeader[11]=written;

			if(os!=null)
				os.write(_rawRtpHeader,0,12);

			if(_contributingSourceIdCount>0)
			{
				int contributingSourceIdBytesLen=4*_contributingSourceIdCount;
				// The CSRC bytes are taken from _contributingSourceIdBytes, which must hold 4
				// bytes per count.
				if(_contributingSourceIdBytes==null || _contributingSourceIdBytes.length<contributingSourceIdBytesLen )
					return -1;
				if(os!=null)
					os.write(_contributingSourceIdBytes,0,contributingSourceIdBytesLen);
				count+=contributingSourceIdBytesLen;
			}

			if(_extension)
			{
				// A negative data count returns without writing the 4-byte extension header.
				if(_extensionDataCount<0)
					return count;

				_rawExtensionHeader=new byte[4];
				written =(byte)(_extensionProfileId >>8&0xFF);
				_rawExtensionHeader[0]=written;

				written =(byte)(_extensionProfileId &0xFF);
				_rawExtensionHeader[1]=written;

				written =(byte)(_extensionDataCount >>8&0xFF);
				_rawExtensionHeader[2]=written;

				written =(byte)(_extensionDataCount &0xFF);
				_rawExtensionHeader[3]=written;

				if(os!=null)
					os.write(_rawExtensionHeader,0,4);

				count+=4;

				int extensionDataBytesLen=4*_extensionDataCount;
				// Zero data words need no buffer.
				if(extensionDataBytesLen>0 && (_extensionDataBytes==null || _extensionDataBytes.length<extensionDataBytesLen) )
					return -1;
				if(os!=null && extensionDataBytesLen>0)
					os.write(_extensionDataBytes,0,extensionDataBytesLen);
				count+=extensionDataBytesLen;
			}

			return count;
		}

	}

	/**
	 * One RTSP request: a fixed request line plus an ordered header list, to which Session and
	 * CSeq are added when it is turned into text.
	 */
	static public class RtspRequest {
		String _strVersion="1.0";
		String _strRequestLine;
		ArrayList<Tuple<String,String>>_requestHeaders;

		public RtspRequest( String strMethod, String strUrl) {
			// "OPTIONS" with "*" gives "OPTIONS * RTSP/1.0".
			_strRequestLine=strMethod+" "+strUrl+" RTSP/"+_strVersion;
			_requestHeaders=createRtspHeaders();
		}
		public ArrayList<Tuple<String,String>> getRequestHeaders() { return _requestHeaders; }
		public RtspRequest addRequestHeader(String key, String val)
		{
			RtspUtils.addRequestHeader(_requestHeaders,key,val);
			return this;
		}
		/**
		 * Adds the caller's tuple objects themselves, in order; a null list adds nothing.
		 */
		public RtspRequest addRequestHeaders(ArrayList<Tuple<String,String>> headers)
		{
			if(headers!=null)
			{
				for(Tuple<String,String> tpl : headers)
				{
					_requestHeaders.add(tpl);
				}
			}
			return this;
		}
		/**
		 * Inserts Session and then CSeq at the front, so CSeq comes first in the output, then
		 * Session, then the caller's headers; each is skipped when a header with that key already
		 * exists. The inserted headers stay in the list, so a second call reuses the same CSeq and
		 * leaves the counter alone.
		 */
		public String getRequestAsString( RtspState rtspState) {

			if(rtspState.getSessionId()!=null && RtspUtils.getFirstHeader(_requestHeaders,HEADER_SESSION)==null)
				_requestHeaders.add(0,new Tuple<String,String>(HEADER_SESSION,rtspState.getSessionId()));

			Tuple<String,String> tplCSeq=RtspUtils.getFirstHeader(_requestHeaders,HEADER_CSEQ);
			if(tplCSeq==null)
			{
				// Post-increment: the first request gets 1 and the state moves on to 2.
				int CSeq=rtspState._iCSeq++;
				_requestHeaders.add(0,new Tuple<String,String>(HEADER_CSEQ,Integer.toString(CSeq)));
			}
			StringBuilder sb=new StringBuilder();
			sb.append(_strRequestLine);
			sb.append("\r\n");
			for(Tuple<String,String> tpl : _requestHeaders)
			{
				sb.append(tpl.get()+": "+tpl.get2()+"\r\n");
			}
			// The blank line ends the header block; no body is written.
			sb.append("\r\n");

			return( sb.toString());
		}
		public void sendRequest( RtspState rtspState, OutputStream os) throws IOException {
			final String strRequest=getRequestAsString(rtspState);
			// getBytes uses the platform default charset.
			os.write(strRequest.getBytes());
		}
	}

	/**
	 * Reads the profile, sample-rate index and channel count from the first 16 bits of a hex
	 * AudioSpecificConfig string, and returns the whole string decoded to bytes, or null for a
	 * null string. "1210" is 0x1210; dropping the low 3 bits leaves 0x242, which gives profile 2,
	 * frequency index 4 (44100) and 2 channels.
	 */
	public static byte[] getAacConfigInfo(String config, Ptr<Integer>  profileOut, Ptr<Integer>  sampleRateOut, Ptr<Integer> channelCountOut) {
		if(config==null)
			return null;

		String mpeg4asc=StringUtils.toStringMinPlaces(config,4,'0');
		// Uses the first 4 hex digits of the config
		int cfgBits=ByteUtils.convert2BytesBigEndianToInt(HexUtils.hexStrToBytes(mpeg4asc.substring(0, 4)),0);
		int audioSettingsBits=cfgBits>>3;
		int profileindex=(audioSettingsBits>>8);
		int freqIndex=(audioSettingsBits>>4)&0x0F;
		// Indices 13 to 15 fall past the table and give -1.
		int samplerate= (freqIndex<ff_mpeg4audio_sample_rates.length ? ff_mpeg4audio_sample_rates[freqIndex] : -1);
		int channels=(audioSettingsBits)&0x0F;


		if(profileOut!=null)
			profileOut.set(profileindex);

		if(sampleRateOut!=null)
			sampleRateOut.set(samplerate);

		if(channelCountOut!=null)
			channelCountOut.set(channels);

		byte[] audioConfig = HexUtils.hexStrToBytes(config);

		return(audioConfig);
	}

	/**
	 * Sample rates indexed by sampling frequency index, 0 to 12.
	 */
	static final int ff_mpeg4audio_sample_rates[] = {
	        96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
	        16000, 12000, 11025,  8000,  7350
	};

	/**
	 * Session-level attributes and the list of media streams parsed from SDP text, with all
	 * attribute keys upper-cased.
	 */
	static public class SdpResponse
	{
		/**
		 * One m= section with its upper-cased a= attributes.
		 */
		static public class Stream {
			int _iStreamIndex;
			boolean _bAudio;
			boolean _bVideo;
			int _iDataPort;
			int _iPayloadType;
			String _strDataFormat;
			String _strFieldM;
			ArrayList<Tuple<String,String>>_attributes;
			public Stream(int iIndex) {
				_iStreamIndex=iIndex;
				_attributes=new ArrayList<Tuple<String,String>>();
			}
            public boolean isAudio() { return _bAudio; }
            public boolean isVideo() { return _bVideo; }
            public int getPayloadType() { return _iPayloadType; }
			public ArrayList<Tuple<String,String>> getAttributes() { return _attributes; }
			public String getFirstAttribute(String fldname)
			{
				Tuple<String,String> tpl=getFirstHeader(_attributes,fldname.toUpperCase());
				return(tpl!=null?tpl.get2():null);
			}
			public Stream addAttribute(String key, String val)
			{
				Tuple<String,String> tpl=new Tuple<String,String>(key.toUpperCase(),val);
				_attributes.add(tpl);
				return this;
			}
		}
		ArrayList<Tuple<String,String>>_attributes;
		ArrayList<Stream>_streams;
		public SdpResponse() {
			_attributes=new ArrayList<Tuple<String,String>>();
			_streams=new ArrayList<Stream>();
		}

		public String getFirstAttribute(String fldname) {
			Tuple<String,String> tpl=getFirstHeader(_attributes,fldname.toUpperCase());
			return(tpl!=null?tpl.get2():null);
		}
		public ArrayList<Stream> getStreams() { return _streams; }
		/**
		 * Returns the position in the stream list of the first stream of a wanted kind that has no
		 * sendonly attribute, or -1.
		 */
		public int getFirstStreamIndex(boolean bAudio, boolean bVideo) {
			int streamIndex=0;
			for(Stream stream : _streams)
			{
				if((bAudio && stream._bAudio) || (bVideo && stream._bVideo))
				{
					if(stream.getFirstAttribute("sendonly")==null)
					{
						return streamIndex;
					}
				}
				streamIndex++;
			}
			return -1;
		}

		/**
		 * Mirrors getFirstStreamIndex, returning the first wanted stream that does carry sendonly.
		 */
		public int getFirstBackchannelStreamIndex(boolean bAudio, boolean bVideo) {
			int streamIndex=0;
			for(Stream stream : _streams)
			{
				if((bAudio && stream._bAudio) || (bVideo && stream._bVideo))
				{
					if(stream.getFirstAttribute("sendonly")!=null)
					{
						return streamIndex;
					}
				}
				streamIndex++;
			}
			return -1;
		}

		/**
		 * Splits the text on line ends. Each m= line starts a new stream, and a= lines go to the
		 * latest stream or, before any m= line, to the session list; other lines are ignored.
		 */
		public static SdpResponse parseSdp( String strSdp) {
			SdpResponse resp=new SdpResponse();
			String[]lines=strSdp.split("\r?\n");
			Stream currentstream=null;
			int iStreamIndex=-1;
			for(String line : lines) {

				if(line.startsWith("m="))
				{
					iStreamIndex++;
					currentstream=new Stream(iStreamIndex);
					currentstream._strFieldM =line.substring(2);
					// m= fields are split on single spaces, so "m=video 0 RTP/AVP 96" gives video,
					// port 0, format RTP/AVP and payload type 96; only the first payload type is
					// kept.
					int endwordindex=line.indexOf(" ",2);
					String strAudioVideo=line.substring(2,endwordindex).toUpperCase();
					currentstream._bAudio = StringUtils.equals("AUDIO",strAudioVideo);
					currentstream._bVideo = StringUtils.equals("VIDEO",strAudioVideo);
					int startwordindex=endwordindex+1;
					endwordindex=line.indexOf(" ",startwordindex);
					currentstream._iDataPort = StringUtils.toint(line.substring(startwordindex,endwordindex),-1);
					startwordindex=endwordindex+1;
					endwordindex=line.indexOf(" ",startwordindex);
					currentstream._strDataFormat = line.substring(startwordindex,endwordindex);
					startwordindex=endwordindex+1;
					endwordindex=line.indexOf(" ",startwordindex);
					currentstream._iPayloadType = StringUtils.toint((endwordindex>0?line.substring(startwordindex,endwordindex):(line.substring(startwordindex).trim())),-1);
					resp._streams.add(currentstream);

				}
				else if(line.startsWith("a="))
				{
					String key=line.substring(2);
					String val="";
					// The name ends at the first colon, so "a=rtpmap:96 H264/90000" gives key
					// rtpmap with value "96 H264/90000", while "a=sendonly" keeps the value "".
					int i=key.indexOf(":");
					if(i>0)
					{
						String name=key.substring(0,i);
						i++;
						if(i<key.length())
							val=key.substring(i);
						key=name;
					}
					if(StringUtils.isEmpty(key) || val==null)
						continue;
					if(currentstream!=null)
					{
						currentstream.addAttribute(key,val);
						continue;
					}
					Tuple<String,String> tpl=new Tuple<String,String>(key.toUpperCase(), val);
					resp._attributes.add(tpl);
				}
			}

			return resp;
		}
	}

}
