-- Stand-in for the chat server chat.talriren.by: Debian's prosody on loopback, for tests and the example.
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
http_ports = { }
https_ports = { }
certificates = "/tmp/weeby-chat"
pidfile = "/tmp/weeby-chat/prosody.pid"
data_path = "/tmp/weeby-chat"
log = { info = "/tmp/weeby-chat/prosody.log" }
c2s_require_encryption = false
authentication = "internal_hashed"
modules_enabled = { "roster", "saslauth", "disco", "presence", "offline" }
modules_disabled = { "tls", "s2s" }
VirtualHost "localhost"
