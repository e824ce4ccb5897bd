/*
 * Binder interface to a push service connection, made of a server-side Stub and a client-side
 * Proxy. A client turns an IBinder into an IPushService with asInterface, which returns the Stub
 * itself within the same process and a Proxy otherwise. Each Proxy method writes the interface
 * token and its arguments into a Parcel, sends them under a transaction code, then reads back an
 * exception marker and any result. Stub.onTransact reads the same values in the same order and
 * calls the real implementation. Booleans travel as ints, 1 for true and 0 for false.
 */
package com.beltatra.push;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPushService extends IInterface {
	void reconnect() throws RemoteException;
	boolean isConnected() throws RemoteException;
	boolean getConnecting() throws RemoteException;
	void setSigned(boolean signed) throws RemoteException;
	void setArguments(boolean reconnectEnabled, String jsonString,int tryCount, long delayStep,String key,long messageid) throws RemoteException;
	
	public static abstract class Stub extends Binder implements IPushService {
		private static final String DESCRIPTOR = "com.beltatra.banbi.IPushServiceAidlInterface";
		/**
		 * Each code is FIRST_CALL_TRANSACTION (1) plus an offset. onTransact matches them as the
		 * literals 1 to 5, so renumbering one here needs the same change there.
		 */
		static final int TRANSACTION_isConnected = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getConnecting = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_setSigned = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_reconnect = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_setArguments = (IBinder.FIRST_CALL_TRANSACTION + 4);

		public Stub()
		{
			// Registers this object under the descriptor so that queryLocalInterface finds it
			// within the same process.
			attachInterface(this, "com.beltatra.banbi.IPushServiceAidlInterface");
		}

		public static IPushService asInterface(IBinder binder)
		{
			Object result;
			// A null binder yields a null interface.
			if (binder == null) {
				result = null;
				return (IPushService)result;
			}
			IInterface localInterface = binder.queryLocalInterface("com.beltatra.banbi.IPushServiceAidlInterface");
			// Same process: the Stub is used directly, with no parceling.
			if ((localInterface != null) && ((localInterface instanceof IPushService))) {
				return ((IPushService)localInterface);
			}
			// Otherwise calls go through a Proxy that wraps the remote binder.
			return new IPushService.Stub.Proxy(binder);
		}

		public IBinder asBinder()
		{
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			// Starts as true, so every listed code reports handled; only unknown codes take the
			// base Binder's answer.
			boolean handled = true;
			switch (code) {
			default:
				handled = super.onTransact(code, data, reply, flags);
				break;
			// A request for the descriptor is answered without checking any token.
			case IBinder.INTERFACE_TRANSACTION:
				reply.writeString("com.beltatra.banbi.IPushServiceAidlInterface");
				handled = true;
				break;
			case 1:
				// enforceInterface throws if the caller's token differs from this descriptor,
				// before any argument is read.
				data.enforceInterface("com.beltatra.banbi.IPushServiceAidlInterface");
				boolean connected = isConnected();
				// writeNoException comes before the result because the Proxy reads the exception
				// marker first.
				reply.writeNoException();
				reply.writeInt(connected ? 1 : 0);
				break;
			case 2:
				data.enforceInterface("com.beltatra.banbi.IPushServiceAidlInterface");
				boolean connecting = getConnecting();
				reply.writeNoException();
				reply.writeInt(connecting ? 1 : 0);
				break;
			case 3:
				data.enforceInterface("com.beltatra.banbi.IPushServiceAidlInterface");
				setSigned(0 != data.readInt());
				reply.writeNoException();
				break;
			case 4:
				data.enforceInterface("com.beltatra.banbi.IPushServiceAidlInterface");
				reconnect();
				reply.writeNoException();
				break;
			case 5:
				data.enforceInterface("com.beltatra.banbi.IPushServiceAidlInterface");
				// Read in exactly the order Proxy.setArguments writes them: an int flag, a string,
				// an int, a long, a string, a long.
				boolean reconnectEnabled = 0 != data.readInt();
				String jsonString = data.readString();
				int tryCount = data.readInt();
				long delayStep = data.readLong();
				String key = data.readString();
				long messageid=data.readLong();
				setArguments(reconnectEnabled, jsonString,tryCount, delayStep,key,messageid);
				reply.writeNoException();
			}
			return handled;
		}
		private static final class Proxy implements IPushService
		{
			private IBinder mRemote;

			Proxy(IBinder remote){
				this.mRemote = remote;
			}

			public IBinder asBinder(){
				return this.mRemote;
			}

			private static String getInterfaceDescriptor(){
				return "com.beltatra.banbi.IPushServiceAidlInterface";
			}

			public boolean isConnected() throws RemoteException{
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				// Both parcels come from a pool and are recycled in finally, even when transact or
				// readException throws.
				try	{
					data.writeInterfaceToken("com.beltatra.banbi.IPushServiceAidlInterface");
					this.mRemote.transact(IPushService.Stub.TRANSACTION_isConnected, data, reply, 0);
					// Rethrows an exception that the Stub wrote in place of writeNoException;
					// otherwise the result int follows.
					reply.readException();
					int i = reply.readInt();
					if (i != 0) {
						result = true;
					}
					return result;
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			public boolean getConnecting() throws RemoteException{
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try	{
					data.writeInterfaceToken("com.beltatra.banbi.IPushServiceAidlInterface");
					this.mRemote.transact(IPushService.Stub.TRANSACTION_getConnecting, data, reply, 0);
					reply.readException();
					int i = reply.readInt();
					if (i != 0) {
						result = true;
					}
					return result;
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			public void setSigned(boolean signed) throws RemoteException{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try	{
					data.writeInterfaceToken("com.beltatra.banbi.IPushServiceAidlInterface");
					// The Stub turns any nonzero int back into true.
					int i = signed ? 1 : 0;
					data.writeInt(i);
					this.mRemote.transact(IPushService.Stub.TRANSACTION_setSigned, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			public void reconnect() throws RemoteException{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try	{
					data.writeInterfaceToken("com.beltatra.banbi.IPushServiceAidlInterface");
					this.mRemote.transact(IPushService.Stub.TRANSACTION_reconnect, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setArguments(boolean reconnectEnabled,String jsonString,int tryCount, long delayStep,String key,long messageid) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try	{
					// Argument order must match the reads in Stub.onTransact case 5 exactly, or
					// every later value is read wrongly.
					data.writeInterfaceToken("com.beltatra.banbi.IPushServiceAidlInterface");
					int i = reconnectEnabled ? 1 : 0;
					data.writeInt(i);
					data.writeString(jsonString);
					data.writeInt(tryCount);
					data.writeLong(delayStep);
					data.writeString(key);
					data.writeLong(messageid);
					
					this.mRemote.transact(IPushService.Stub.TRANSACTION_setArguments, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
				
			}
		}
	}
}
