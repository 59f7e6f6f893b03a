-- Chat server for the game (prosody 0.12), started by start-prosody.sh.
local dir = ENV_CCS_CHAT_DIR or CFG_CONFIGDIR.."/../target/prosody"

run_as_root = true
data_path = dir.."/data"
pidfile = dir.."/prosody.pid"
log = { info = dir.."/prosody.log" }
certificates = dir
plugin_paths = { CFG_CONFIGDIR }

modules_enabled = { "roster", "saslauth", "tls", "disco", "ping" }
modules_disabled = { "s2s", "s2s_auth_certs", "offline" }

c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
c2s_require_encryption = true
authentication = "internal_plain"
storage = "internal"

VirtualHost "xmpp.example"

Component "conference.xmpp.example" "muc"
	modules_enabled = { "muc_open" }
	muc_room_locking = false
