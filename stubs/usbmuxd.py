#!/usr/bin/env python3
# Stand-in for usbmuxd and its iOS devices: python3 stubs/usbmuxd.py SOCKET_PATH|PORT UDID...
# On a unix socket it is this machine's usbmuxd, on a port a remote agent behind an HTTP Upgrade.
# A device's port N is the TCP port 127.0.0.1:N here.
import os, plistlib, socket, struct, sys, threading, uuid

udids = sys.argv[2:]
buid = str(uuid.uuid4())
pair_records = {}

def read(conn, size):
	data = conn.recv(size, socket.MSG_WAITALL)
	if len(data) < size:
		raise EOFError
	return data

def send(conn, tag, message):
	body = plistlib.dumps(message)
	conn.sendall(struct.pack('<4I', 16 + len(body), 1, 8, tag) + body)

def result(number):
	return {'MessageType': 'Result', 'Number': number}

def pipe(source, target):
	try:
		while data := source.recv(65536):
			target.sendall(data)
		target.shutdown(socket.SHUT_WR)
	except OSError:
		pass

def answer(message):
	kind, record = message.get('MessageType'), message.get('PairRecordID')
	if kind == 'ListDevices':
		return {'DeviceList': [{'DeviceID': i, 'MessageType': 'Attached', 'Properties': {
			'DeviceID': i, 'SerialNumber': udid, 'ConnectionType': 'USB'}} for i, udid in enumerate(udids, 1)]}
	if kind == 'ReadBUID':
		return {'BUID': buid}
	if kind == 'SavePairRecord':
		pair_records[record] = message['PairRecordData']
	elif kind == 'ReadPairRecord' and record in pair_records:
		return {'PairRecordData': pair_records[record]}
	elif kind != 'DeletePairRecord' or pair_records.pop(record, None) is None:
		return result(2 if 'PairRecord' in str(kind) else 1)
	return result(0)

def serve(conn, agent):
	try:
		if agent:
			head = b''
			while not head.endswith(b'\r\n\r\n'):
				head += read(conn, 1)
			conn.sendall(b'HTTP/1.1 101 Switching Protocols\r\n\r\n')
		while True:
			length, _, _, tag = struct.unpack('<4I', read(conn, 16))
			message = plistlib.loads(read(conn, length - 16))
			if message.get('MessageType') != 'Connect':
				send(conn, tag, answer(message))
			elif not 0 < message.get('DeviceID', 0) <= len(udids):
				send(conn, tag, result(2))
			else:
				try:
					device = socket.create_connection(('127.0.0.1', socket.ntohs(message['PortNumber'])))
				except OSError:
					send(conn, tag, result(3))
					continue
				send(conn, tag, result(0))
				threading.Thread(target=pipe, args=(device, conn), daemon=True).start()
				return pipe(conn, device)
	except (EOFError, OSError):
		pass
	conn.close()

target = sys.argv[1]
if target.isdigit():
	server = socket.create_server(('127.0.0.1', int(target)))
else:
	if os.path.lexists(target):
		os.remove(target)
	server = socket.socket(socket.AF_UNIX)
	server.bind(target)
	server.listen()
while True:
	conn, _ = server.accept()
	threading.Thread(target=serve, args=(conn, target.isdigit()), daemon=True).start()
