package com.prileza.rootbridge;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.prileza.utils.common.WLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class LocalRcBridgeService extends Service
{
	private RootBridgeService bridge;

	/**
	 * Returns the lowercase hex SHA-256 of the public key of this package's first signing
	 * certificate. On failure, it returns a label naming the step that failed, because hash is
	 * advanced before each step.
	 */
	private String getCertificateHash()
	{
		PackageManager packageManager = getPackageManager();

		String hash = "unknown package";
		final PackageInfo packageInfo;
		try
		{
			packageInfo = packageManager.getPackageInfo( getPackageName(), PackageManager.GET_SIGNATURES );
			hash = "no signature";
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			return hash;
		}

		InputStream input;
		try
		{
			// A null signatures array surfaces here as NullPointerException.
			input = new ByteArrayInputStream( packageInfo.signatures[ 0 ].toByteArray() );
			hash = "no factory";
		}
		catch ( NullPointerException e )
		{
			return hash;
		}

		X509Certificate cert;
		try
		{
			CertificateFactory certFactory = CertificateFactory.getInstance( "X509" );
			hash = "no certificate";
			cert = ( X509Certificate ) certFactory.generateCertificate( input );
			hash = "No algorithm";
		}
		catch ( CertificateException e )
		{
			return hash;
		}

		try
		{
			MessageDigest md = MessageDigest.getInstance( "SHA-256" );
			byte[] certificateDigest = md.digest( cert.getPublicKey().getEncoded() );

			StringBuffer sb = new StringBuffer();
			for ( int i = 0; i < certificateDigest.length; ++i )
			{
				// The mask with 0xFF stops negative bytes from sign-extending. The zero padding
				// keeps two digits per byte, so 0x0A becomes "0a" and the result is always 64
				// characters.
				String hex = Integer.toHexString( certificateDigest[ i ] & 0xFF );
				if ( hex.length() == 1 )
				{
					sb.append( "0" );
				}
				sb.append( hex );
			}
			hash = sb.toString();
		}
		catch ( NoSuchAlgorithmException ignored )
		{
		}
		return hash;
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		WLog.v( "LocalRcBridge: bind" );
		// Depends on onCreate having built the bridge first.
		return bridge.messenger.getBinder();
	}

	@Override
	public void onCreate()
	{
		String hash = getCertificateHash();
		WLog.v( "LocalRcBridge: created, host certificate: " + hash );
		// The hash is passed to RootBridgeService, which keeps it for its own use.
		bridge = new RootBridgeService( hash );
		bridge.attachContext( this );
	}

	@Override
	public void onDestroy()
	{
		WLog.v( "LocalRcBridge: on destroy" );
		if ( bridge != null )
		{
			bridge.onDestroy();
		}
		bridge = null;
	}
}
