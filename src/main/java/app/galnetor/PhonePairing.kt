/*
 * Compose screens for linking a phone to a server through a request that is approved on the PC.
 * PhoneRegistration sends a registration request, shows the returned display code and polls the
 * ticket every two seconds until it is approved, which passes the session to onSession, or denied.
 * PendingPhoneRegistrations polls the pending list every two seconds and lets the operator approve
 * each entry with a quota in megabytes, or reject it. The two sides match a request only by its
 * displayCode, which the operator compares by eye.
 */
package app.galnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.ktor.http.HttpMethod
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Composable
fun PhoneRegistration(server: QrServer, onSession: (JsonObject)->Unit, onExisting:()->Unit, onMessage:(String)->Unit) {
  val scope=rememberCoroutineScope()
  // Keyed on server, so a new QR builds a new client; runCatching turns a constructor failure into
  // null, which the next line shows as an incompatible-QR message instead of crashing.
  val api=remember(server){runCatching{AccountApi(server.address,serverId=server.id)}.getOrNull()}
  if(api==null){Text("Este QR no contiene una dirección base compatible. Genera otro QR desde tu PC.");TextButton(onClick=onExisting,content={Text("Ya tengo una cuenta")});return}
  var username by remember(server){mutableStateOf("")}
  var device by remember(server){mutableStateOf("Mi teléfono")}
  // Holds the JSON returned by requestRegistration; polling, cancelling and the code display read
  // its id, pollSecret and displayCode, and setting it non-null starts the poll effect while null
  // stops it.
  var ticket by remember(server){mutableStateOf<JsonObject?>(null)}
  var busy by remember{mutableStateOf(false)}
  // The poll effect rethrows CancellationException so that clearing the ticket or leaving the
  // screen ends the loop quietly; any other failure clears the ticket and reports here, and states
  // other than approved or denied keep polling.
  var status by remember(server){mutableStateOf("")}
  // Poll the pending ticket until the PC approves or denies it
  LaunchedEffect(ticket){val active=ticket?:return@LaunchedEffect;try{while(isActive){delay(2_000);val result=api.request("/api/pairing/${active["id"]!!.jsonPrimitive.content}/poll",HttpMethod.Post,buildJsonObject{put("pollSecret",active["pollSecret"]!!)}).jsonObject;when(result["state"]!!.jsonPrimitive.content){"approved"->{ticket=null;onSession(result["session"]!!.jsonObject);break};"denied"->{ticket=null;status="El PC rechazó esta solicitud. Genera otro QR para volver a intentarlo.";break}}}}catch(error:CancellationException){throw error}catch(error:Exception){ticket=null;status=error.message?:"Se perdió la conexión; vuelve a generar el QR"}}
  Card(Modifier.fillMaxWidth()){Column(Modifier.padding(16.dp),verticalArrangement=Arrangement.spacedBy(10.dp)){
    Text("Registrar este teléfono",style=MaterialTheme.typography.titleLarge);Text("Servidor: ${server.name}")
    // Input is cut to 32 and 64 characters as typed; 32 is also the upper bound of the username
    // pattern checked by the button below.
    if(ticket==null){OutlinedTextField(username,{username=it.take(32)},label={Text("Nombre de cuenta")},modifier=Modifier.fillMaxWidth(),singleLine=true);OutlinedTextField(device,{device=it.take(64)},label={Text("Nombre del teléfono")},modifier=Modifier.fillMaxWidth(),singleLine=true);Text("El PC creará tu cuenta privada al aprobarla. Guardaremos el acceso cifrado en este teléfono. Para entrar desde otro dispositivo, el administrador podrá asignarte una contraseña.",style=MaterialTheme.typography.bodySmall)
      // finally clears busy even on failure; success sets ticket, which swaps the form for the
      // code and starts polling. For example "ab" fails the 3–32 pattern and keeps the button
      // disabled, while "ana_1" passes.
      Button(onClick={scope.launch{busy=true;status="";try{val result=api.requestRegistration(username,device,server.invitation);ticket=result;status="Esperando aprobación…"}catch(error:CancellationException){throw error}catch(error:Exception){status=error.message?:"Inténtalo de nuevo"}finally{busy=false}}},enabled=!busy&&username.matches(Regex("[a-zA-Z0-9_-]{3,32}"))&&device.isNotBlank(),content={Text("Generar código")})
    }else{Text("Comprueba este código en el PC",style=MaterialTheme.typography.titleMedium);Text(ticket!!["displayCode"]!!.jsonPrimitive.content,style=MaterialTheme.typography.headlineLarge);Text("En el PC: Teléfonos por vincular → elige tu espacio → Aprobar. La solicitud caduca en 3 minutos.")}
    // The ticket is cleared before launching so polling stops at once; the cancel request uses the
    // captured copy, runCatching swallows its failure, and onExisting runs only after that attempt
    // ends.
    if(status.isNotBlank())Text(status);TextButton({val old=ticket;ticket=null;scope.launch{runCatching{old?.let{api.request("/api/pairing/${it["id"]!!.jsonPrimitive.content}/cancel",HttpMethod.Post,buildJsonObject{put("pollSecret",it["pollSecret"]!!)})}};onExisting()}},enabled=!busy,content={Text("Ya tengo una cuenta de administrador")})
  }}
}

@Composable
fun PendingPhoneRegistrations(connection: VaultConnection, onMessage:(String)->Unit) {
  // connection keys the client and the list, so a new connection starts from an empty list; quota
  // and busy are not reset.
  val api=remember(connection){AccountApi(connection)};val scope=rememberCoroutineScope();var pending by remember(connection){mutableStateOf(JsonArray(emptyList()))};var quota by remember{mutableStateOf("10")};var busy by remember{mutableStateOf(false)}
  // A failed refresh keeps the last known list
  LaunchedEffect(connection){while(isActive){try{pending=api.request("/api/pairing/pending").jsonArray}catch(error:CancellationException){throw error}catch(error:Exception){};delay(2_000)}}
  // Returning hides the card while nothing is pending, but the poll effect above is already
  // running, so the card appears once a request is listed.
  if(pending.isEmpty())return
  Card(Modifier.fillMaxWidth()){Column(Modifier.padding(16.dp),verticalArrangement=Arrangement.spacedBy(10.dp)){
    Text("Teléfonos por vincular",style=MaterialTheme.typography.titleLarge);Text("Aprueba solo si el código coincide con el que ves en el teléfono. Se creará una cuenta personal, sin administración del servidor.")
    // Approve stays disabled unless this parses as an integer from 1 to 100000, so "0", "" or
    // "1.5" block approval.
    OutlinedTextField(quota,{quota=it},label={Text("Cuota")},singleLine=true)
    // Each entry must carry id, deviceName, username and displayCode; a missing field throws from
    // !! during composition.
    pending.forEach{item->val row=item.jsonObject;val id=row["id"]!!.jsonPrimitive.content;Text("${row["deviceName"]!!.jsonPrimitive.content} · cuenta ${row["username"]!!.jsonPrimitive.content}",style=MaterialTheme.typography.titleMedium);Text(row["displayCode"]!!.jsonPrimitive.content,style=MaterialTheme.typography.headlineMedium)
      // busy is shared by every row, so one running action disables all buttons. Both actions
      // refetch the list at once rather than waiting for the poll; approve sends quota as quotaMb,
      // so "250" becomes 250.
      Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){Button({scope.launch{busy=true;try{api.request("/api/pairing/$id/approve",HttpMethod.Post,buildJsonObject{put("quotaMb",quota.toInt())});pending=api.request("/api/pairing/pending").jsonArray;onMessage("Cuenta aprobada y vinculada a este teléfono.")}catch(error:CancellationException){throw error}catch(error:Exception){onMessage(error.message?:"Inténtalo de nuevo")}finally{busy=false}}},enabled=!busy&&quota.toIntOrNull()in 1..100000,content={Text("Aprobar")});OutlinedButton({scope.launch{busy=true;try{api.request("/api/pairing/$id/reject",HttpMethod.Post);pending=api.request("/api/pairing/pending").jsonArray}catch(error:CancellationException){throw error}catch(error:Exception){onMessage(error.message?:"Inténtalo de nuevo")}finally{busy=false}}},enabled=!busy,content={Text("Rechazar")})}
    }
  }}
}
