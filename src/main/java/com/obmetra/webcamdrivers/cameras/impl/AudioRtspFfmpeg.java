/*
 * Plays audio through AudioFfmpeg, rewriting each playback URL into RTSP form with the given
 * credentials before use.
 */
package com.obmetra.webcamdrivers.cameras.impl;

public class AudioRtspFfmpeg extends AudioFfmpeg
{
	public AudioRtspFfmpeg(String strUrl, String strUsername, String strPassword)
	{
		super(strUrl, strUsername, strPassword);
	}

	public AudioRtspFfmpeg(PlaybackUrlCallback playbackUrlCallback, String strUsername, String strPassword)
	{
		super(playbackUrlCallback, strUsername, strPassword);
	}

	@Override
	protected String postProcessPlaybackUrl(String strPlaybackUrl, String strUsername, String strPassword)
	{
		if (strPlaybackUrl == null)
			return null;
		
		boolean bRtsp = strPlaybackUrl.startsWith("rtsp://") || strPlaybackUrl.startsWith("rtsps://");
		
		return CameraStubRtsp.convertHttpUrlToRtsp(strPlaybackUrl, strUsername, strPassword, bRtsp, !bRtsp);
	}
}
