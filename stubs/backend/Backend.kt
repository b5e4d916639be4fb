// A stand-in for the app's backend (its MobileDashboard and Chat APIs), for running and testing
// the app here, where the real backend can't be reached. It answers every @POST path of
// com.pelvenix.bee.interfaces.APIInterface with JSON computed from an in-memory state that is
// loaded from a seed file (stubs/backend/seed.json) and changed by the calls. Nothing is written
// back to the seed file.
//
// Run:   main(host, port, [seedPath])  - port 0 picks a free port; prints "backend listening on H:P"
// Embed: Backend.fromSeedFile(path) or Backend(seedJsonText), then start(host, port) / stop()
//
// Only the JDK's com.sun.net.httpserver and Gson are used.
package backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

const val DEFAULT_SEED_PATH = "stubs/backend/seed.json"

fun main(args: Array<String>) {
    val host = args.getOrElse(0) { "127.0.0.1" }
    val port = args.getOrNull(1)?.toIntOrNull()
        ?: if (args.size > 1) error("port must be a number, got '${args[1]}'") else 0
    val seedPath = args.getOrElse(2) { DEFAULT_SEED_PATH }
    val backend = Backend.fromSeedFile(seedPath)
    val bound = backend.start(host, port)
    println("backend listening on $host:$bound")
    System.out.flush()
    Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
    // The server's dispatcher thread is not a daemon, so the JVM keeps serving until killed.
}

// ---------------------------------------------------------------------------------------------
// Seed / state records. Gson fills them through the no-arg constructors; absent keys keep these
// defaults. The keys are the ones used in seed.json.

class Seed {
    var app_version = AppVersion()
    var accounts = ArrayList<Account>()
    var devices = LinkedHashMap<String, ArrayList<String>>()   // user_id -> device ids
    var plans = ArrayList<Plan>()
    var messages = ArrayList<Mail>()
    var notifications = ArrayList<Notice>()
    var courses = ArrayList<Course>()
    var chat = ArrayList<ChatMsg>()
}

class AppVersion {
    var versioncode = 1
    var version = "1.0"
    var valid_date = ""
}

class Account {
    var user_id = ""
    var username = ""          // an email; the login name
    var password = ""
    var cc_id = ""
    var role = "user"          // "user", "consultant" or "cs"
    var type = ""              // users of type "b" or "s" see Application status
    var fname = ""
    var lname = ""
    var fileno = ""
    var consultancy = ""
    var profile_pic = ""
    var consultant_id = ""     // for a user: their consultant's user_id
    var contact = ""
    var nationality = ""
    var dob = ""
    var address = ""
    var marital_status = ""

    val displayName get() = listOf(fname, lname).filter { it.isNotBlank() }.joinToString(" ")
    val isUser get() = role == "user"
}

class Plan {
    var m_id = ""
    var user_id = ""
    var planName = ""
    var country = ""
    var currency = ""
    var totalAmount = ""
    var stages = ArrayList<Stage>()
    var payments = ArrayList<Payment>()
}

class Stage {
    var p_order = ""
    var stage_name = ""
    var stage_type = ""        // "File Uploads", "General" or "Payment"
    var status = "0"           // "2" finished, "1" active, "0" pending
    var description = ""
}

class Payment {
    var p_order = ""
    var stage_name = ""
    var end_date = ""          // yyyy-MM-dd
    var amount = ""
    var status = "1"           // "2" paid, "1" unpaid
}

class Mail {
    var message_id = ""
    var from_id = ""
    var to_id = ""
    var subject = ""
    var message = ""
    var date_time = ""         // yyyy-MM-dd hh:mm a
    var read_status = "0"
    var delete_status = "0"
}

class Notice {
    var n_id = ""
    var user_id = ""           // the recipient
    var from_id = ""
    var from_name = ""         // only used when from_id is not an account
    var message = ""
    var date_time = ""         // yyyy-MM-dd hh:mm:ss a
    var status = "1"           // "2" read, "1" unread
}

class Course {
    var user_id = ""
    var country = ""
    var name = ""
    var type = ""
    var university = ""
    var status = "1"           // "1" Applied, "2" Approved, "-1" Rejected, "3" Selected
    var date_time = ""         // yyyy-MM-dd hh:mm a
}

class ChatMsg {
    var id = ""
    var from_id = ""
    var to_id = ""
    var msg = ""
    var date_time = ""         // yyyy-MM-dd hh:mm:ss a
    var read_status = "0"      // "1" once the recipient has fetched it
}

private typealias Row = LinkedHashMap<String, Any>

private fun row(vararg pairs: Pair<String, Any>): Row = linkedMapOf(*pairs)

// ---------------------------------------------------------------------------------------------

class Backend(seedJson: String) {

    companion object {
        val MOBILE_PATHS = setOf(
            "getAppVersion", "register_device", "unregister_device", "home_login",
            "get_forgot_password", "get_message_count", "user_inbox", "sent_items", "read_status",
            "getUserProfile", "payment", "priorityStatus", "getUserPlans", "compose_message",
            "get_notifications", "update_all_notification", "update_single_notification",
            "get_notification_count", "coursesAPI"
        )
        val CHAT_PATHS = setOf(
            "getChatUsers", "listMessages", "loadMessages", "listMessagesLastId", "sendMessage"
        )

        fun fromSeedFile(path: String): Backend = Backend(File(path).readText(Charsets.UTF_8))

        private const val MAIL_DATE = "yyyy-MM-dd hh:mm a"
        private const val SECONDS_DATE = "yyyy-MM-dd hh:mm:ss a"
    }

    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val lock = Any()
    private val state: Seed = gson.fromJson(seedJson, Seed::class.java)
        ?: throw IllegalArgumentException("seed is empty")
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** For runs of the app's error paths: API names answered with HTTP 500 instead of their reply. */
    val failing: MutableSet<String> = Collections.synchronizedSet(HashSet())
    /** For runs that leave a screen mid-request: API names whose replies wait until release(). */
    val holding: MutableSet<String> = Collections.synchronizedSet(HashSet())
    private val gate = CountDownLatch(1)

    fun release() = gate.countDown()

    /** Binds host:port (0 = any free port), starts serving and returns the bound port. */
    fun start(host: String, port: Int): Int {
        synchronized(lock) {
            check(server == null) { "already started" }
            val srv = HttpServer.create(InetSocketAddress(host, port), 0)
            val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "backend-http").apply { isDaemon = true } }
            srv.createContext("/") { ex -> handle(ex) }
            srv.executor = pool
            srv.start()
            server = srv
            executor = pool
            return srv.address.port
        }
    }

    fun stop() {
        val srv: HttpServer?
        val pool: ExecutorService?
        synchronized(lock) {
            srv = server; pool = executor
            server = null; executor = null
        }
        srv?.stop(0)
        pool?.shutdownNow()
    }

    // ---- HTTP plumbing ------------------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        try {
            val parts = ex.requestURI.path.trim('/').split('/')
            val known = parts.size == 2 && when (parts[0]) {
                "MobileDashboard" -> parts[1] in MOBILE_PATHS
                "Chat" -> parts[1] in CHAT_PATHS
                else -> false
            }
            if (!known) {
                send(ex, 404, row("status_code" to "404", "status_message" to "Not found"))
                return
            }
            val form = readForm(ex)
            if (parts[1] in holding) gate.await()
            if (parts[1] in failing) {
                send(ex, 500, row("status_code" to "500", "status_message" to "failing"))
                return
            }
            val reply = synchronized(lock) { route(parts[1], form) }
            send(ex, 200, reply)
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, row("status_code" to "500", "status_message" to e.toString()))
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun readForm(ex: HttpExchange): Map<String, String> {
        val body = ex.requestBody.use { it.readBytes() }
        val boundary = Regex("boundary=\"?([^\";]+)").find(ex.requestHeaders.getFirst("Content-Type") ?: "")
            ?.groupValues?.get(1) ?: return emptyMap()
        return parseMultipart(body, boundary)
    }

    /** multipart/form-data, as Retrofit's @Part sends it: each part's name -> its UTF-8 text. */
    private fun parseMultipart(body: ByteArray, boundary: String): Map<String, String> {
        // ISO-8859-1 maps bytes 1:1 to chars, so the parts can be cut as text and decoded after.
        val text = String(body, Charsets.ISO_8859_1)
        val result = LinkedHashMap<String, String>()
        for (part in text.split("--$boundary").drop(1)) {
            val headersEnd = part.indexOf("\r\n\r\n")
            if (part.startsWith("--") || headersEnd < 0) continue
            val name = Regex("name=\"([^\"]*)\"").find(part.substring(0, headersEnd))?.groupValues?.get(1) ?: continue
            val content = part.substring(headersEnd + 4).removeSuffix("\r\n")
            result[name] = String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }
        return result
    }

    // ---- helpers over the state (call with the lock held) -------------------------------------

    private fun now(pattern: String) = SimpleDateFormat(pattern, Locale.US).format(Date())

    private fun millis(value: String, pattern: String): Long = try {
        SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(value).time
    } catch (e: ParseException) {
        0L
    }

    private fun num(id: String): Long = id.trim().toLongOrNull() ?: 0L

    private fun account(id: String): Account? = state.accounts.firstOrNull { it.user_id == id }

    private fun nameOf(id: String) = account(id)?.displayName ?: ""

    private fun usersOf(consultantId: String) =
        state.accounts.filter { it.isUser && it.consultant_id == consultantId }

    /** A user's partner is their consultant; a consultant's (or cs's) partners are their users. */
    private fun partners(acc: Account): List<Account> =
        if (acc.isUser) listOfNotNull(account(acc.consultant_id)) else usersOf(acc.user_id)

    private fun nextId(ids: List<String>) = ((ids.maxOfOrNull { num(it) } ?: 0L) + 1).toString()

    private fun visibleMails() = state.messages.filter { it.delete_status != "1" }

    private fun newestFirst(mails: List<Mail>) =
        mails.sortedWith(compareByDescending<Mail> { millis(it.date_time, MAIL_DATE) }.thenByDescending { num(it.message_id) })

    private fun mailRow(m: Mail) = row(
        "message_id" to m.message_id, "from_id" to m.from_id, "from_name" to nameOf(m.from_id),
        "to_id" to m.to_id, "to_name" to nameOf(m.to_id), "message" to m.message,
        "read_status" to m.read_status, "delete_status" to m.delete_status,
        "date_time" to m.date_time, "subject" to m.subject
    )

    /** Who compose_message writes to: a user's consultant; for a consultant, the user who wrote
     *  to them most recently, else their first user. */
    private fun counterpart(acc: Account): Account? {
        if (acc.isUser) return account(acc.consultant_id)
        val lastWriter = newestFirst(visibleMails().filter { it.to_id == acc.user_id })
            .firstNotNullOfOrNull { m -> account(m.from_id)?.takeIf { it.isUser } }
        return lastWriter ?: usersOf(acc.user_id).firstOrNull()
    }

    private fun planOf(userId: String, mId: String) =
        state.plans.firstOrNull { it.m_id == mId && it.user_id == userId }

    private fun percentage(p: Plan): Int {
        val total = p.stages.size
        if (total == 0) return 0
        val done = p.stages.count { it.status == "2" }
        return (done * 100 + total / 2) / total
    }

    private fun pair(a: String, b: String) = state.chat
        .filter { (it.from_id == a && it.to_id == b) || (it.from_id == b && it.to_id == a) }
        .sortedBy { num(it.id) }

    private fun chatRow(c: ChatMsg) = row(
        "id" to c.id, "from_id" to c.from_id, "to_id" to c.to_id, "msg" to c.msg,
        "date_time" to c.date_time, "avr" to (account(c.from_id)?.profile_pic ?: "")
    )

    private fun chatList(rows: List<ChatMsg>) = row(
        "status" to "200",
        "status_message" to if (rows.isEmpty()) "No messages" else "Success",
        "data" to rows.map { chatRow(it) }
    )

    private fun ok() = row("status_code" to "200")
    private fun fail() = row("status_code" to "400")

    // ---- the API ------------------------------------------------------------------------------

    private fun route(path: String, f: Map<String, String>): Any {
        fun p(name: String) = (f[name] ?: "").trim()
        val uid = p("user_id")
        return when (path) {
            "getAppVersion" -> row(
                "versioncode" to state.app_version.versioncode,
                "valid_date" to state.app_version.valid_date,
                "version" to state.app_version.version
            )

            "register_device" -> {
                val acc = account(uid) ?: return fail()
                val device = p("device_id")
                if (device.isNotEmpty()) {
                    state.devices.values.forEach { it.remove(device) }   // a device has one owner
                    state.devices.getOrPut(acc.user_id) { ArrayList() }.add(device)
                }
                ok()
            }

            "unregister_device" -> {
                val device = p("device_id")
                state.devices.values.forEach { it.remove(device) }
                ok()
            }

            "home_login" -> {
                val acc = state.accounts.firstOrNull {
                    it.username.equals(p("username"), ignoreCase = true) &&
                        it.password == (f["password"] ?: "") && it.cc_id == p("cc_id")
                } ?: return row("status_code" to "401")
                row(
                    "status_code" to "200", "role" to acc.role, "profile_pic" to acc.profile_pic,
                    "user_id" to acc.user_id, "username" to acc.username, "fileno" to acc.fileno,
                    "cc_id" to acc.cc_id, "consultancy" to acc.consultancy, "type" to acc.type
                )
            }

            "get_forgot_password" ->
                if (state.accounts.any { it.username.equals(p("username"), true) && it.cc_id == p("cc_id") }) ok()
                else fail()

            "get_message_count" -> row(
                "message_count" to visibleMails().count { it.to_id == uid && it.read_status == "0" }.toString()
            )

            "user_inbox" -> newestFirst(visibleMails().filter { it.to_id == uid }).map { mailRow(it) }

            "sent_items" -> newestFirst(visibleMails().filter { it.from_id == uid }).map { mailRow(it) }

            "read_status" -> {
                val m = state.messages.firstOrNull { it.message_id == p("message_id") } ?: return fail()
                m.read_status = "1"
                ok()
            }

            "compose_message" -> {
                val from = account(uid) ?: return fail()
                val to = counterpart(from) ?: return fail()
                state.messages.add(Mail().apply {
                    message_id = nextId(state.messages.map { it.message_id })
                    from_id = from.user_id
                    to_id = to.user_id
                    subject = f["subject"] ?: ""
                    message = f["message"] ?: ""
                    date_time = now(MAIL_DATE)
                    read_status = "0"
                    delete_status = "0"
                })
                ok()
            }

            "get_notifications" -> state.notifications.filter { it.user_id == uid }
                .sortedWith(compareByDescending<Notice> { millis(it.date_time, SECONDS_DATE) }.thenByDescending { num(it.n_id) })
                .map {
                    row(
                        "n_id" to it.n_id, "from_id" to it.from_id,
                        "from_name" to (account(it.from_id)?.displayName ?: it.from_name),
                        "message" to it.message, "date_time" to it.date_time, "status" to it.status
                    )
                }

            "update_single_notification" -> {
                val n = state.notifications.firstOrNull { it.n_id == p("n_id") && it.user_id == uid } ?: return fail()
                n.status = "2"
                ok()
            }

            "update_all_notification" -> {
                state.notifications.filter { it.user_id == uid }.forEach { it.status = "2" }
                ok()
            }

            "get_notification_count" -> row(
                "notification_count" to state.notifications.count { it.user_id == uid && it.status != "2" }.toString()
            )

            "getUserPlans" -> state.plans.filter { it.user_id == uid }.map {
                row("m_id" to it.m_id, "planName" to it.planName, "pecentage" to percentage(it))
            }

            "priorityStatus" -> {
                val plan = planOf(uid, p("m_id")) ?: return emptyList<Row>()
                plan.stages.sortedBy { num(it.p_order) }.map {
                    row(
                        "status" to it.status, "stage_type" to it.stage_type, "stage_name" to it.stage_name,
                        "p_order" to it.p_order, "description" to it.description, "country" to plan.country
                    )
                }
            }

            "payment" -> {
                val plan = planOf(uid, p("m_id")) ?: return emptyList<Row>()
                plan.payments.sortedBy { num(it.p_order) }.map {
                    row(
                        "p_order" to it.p_order, "stage_name" to it.stage_name, "end_date" to it.end_date,
                        "currency" to plan.currency, "status" to it.status, "amount" to it.amount,
                        "totalAmount" to plan.totalAmount
                    )
                }
            }

            "getUserProfile" -> listOfNotNull(account(uid)).map {
                row(
                    "fname" to it.fname, "lname" to it.lname, "contact" to it.contact,
                    "nationality" to it.nationality, "dob" to it.dob, "address" to it.address,
                    "marital_status" to it.marital_status, "image" to it.profile_pic,
                    "username" to it.username, "code" to it.fileno
                )
            }

            "coursesAPI" -> {
                val data = state.courses.filter { it.user_id == uid }.map {
                    row(
                        "user_id" to it.user_id, "country" to it.country, "name" to it.name, "type" to it.type,
                        "university" to it.university, "status" to it.status, "date_time" to it.date_time
                    )
                }
                row("status" to "200", "status_message" to if (data.isEmpty()) "No courses" else "Success", "data" to data)
            }

            "getChatUsers" -> {
                val users = account(uid)?.let { partners(it) } ?: emptyList()
                row(
                    "status" to "200",
                    "status_message" to if (users.isEmpty()) "No chat users" else "Success",
                    "data" to row("users" to users.map { u ->
                        row(
                            "id" to u.user_id, "fname" to u.fname, "lname" to u.lname, "code" to u.fileno,
                            "image" to u.profile_pic,
                            "count" to state.chat.count { it.from_id == u.user_id && it.to_id == uid && it.read_status != "1" }.toString(),
                            "status" to if (state.devices[u.user_id].isNullOrEmpty()) "offline" else "online"
                        )
                    })
                )
            }

            "listMessages" -> {
                val other = p("id")
                val limit = (p("l").toIntOrNull() ?: 10).coerceAtLeast(0)
                val all = pair(uid, other)
                all.filter { it.from_id == other && it.to_id == uid }.forEach { it.read_status = "1" }
                chatList(all.takeLast(limit))
            }

            "loadMessages" -> {
                val limit = (p("l").toIntOrNull() ?: 10).coerceAtLeast(0)
                val before = p("f").toLongOrNull()
                val rows = if (before == null) emptyList()
                else pair(uid, p("id")).filter { num(it.id) < before }.reversed().take(limit)
                chatList(rows)
            }

            "listMessagesLastId" -> {
                val other = p("id")
                val after = p("last").toLongOrNull() ?: 0L
                val rows = pair(uid, other).filter { it.from_id == other && it.to_id == uid && num(it.id) > after }
                rows.forEach { it.read_status = "1" }
                chatList(rows)
            }

            "sendMessage" -> {
                val from = account(uid)
                val to = account(p("id"))
                val text = f["msg"] ?: ""
                if (from == null || to == null || from === to || text.isBlank()) return fail()
                state.chat.add(ChatMsg().apply {
                    id = nextId(state.chat.map { it.id })
                    from_id = from.user_id
                    to_id = to.user_id
                    msg = text
                    date_time = now(SECONDS_DATE)
                    read_status = "0"
                })
                ok()
            }

            else -> throw IllegalStateException("unrouted path $path")
        }
    }
}
