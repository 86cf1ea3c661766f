/*
 * Renders the area below the app bars as one of three screens: the missed-calls page when no chat
 * is open and the calls tab is selected, the open conversation's message timeline, or the chat
 * list with search, filter chips and incoming chat requests. The class holds mutable states owned
 * by its caller and reads AppState on every composition, with invoke receiving the scaffold
 * padding. In the conversation view, effects keyed by the chat key coordinate scrolling: the first
 * jump to the newest message, marking read at the bottom, jumping to a requested message, and a
 * viewport hook the model calls when it replaces history. User actions flow out through EliModel
 * calls or by writing to the shared MutableStates.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Forward
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.WavingHand
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Every constructor value is read or written during composition; the MutableStates are shared with
 * the caller, so writes here (selection, batch forward, delete flag, search query, filter) are
 * seen there.
 */
internal class ChatAppPaddingContent(
    private val state: AppState,
    private val model: EliModel,
    private val onCall: (Boolean, JSONObject) -> Unit,
    private val mainTab: MutableState<String>,
    private val contactNames: ContactNameDirectory,
    private val query: MutableState<String>,
    private val filter: MutableState<String>,
    private val archived: Set<String>,
    private val find: MutableState<Boolean>,
    private val wallpaperEnabled: Boolean,
    private val dark: State<Boolean>,
    private val gradientEnabled: Boolean,
    private val selectedMessages: MutableState<Set<String>>,
    private val batchForward: MutableState<List<JSONObject>>,
    private val batchDelete: MutableState<Boolean>,
    private val chatScope: CoroutineScope,
    private val timelineGutter: Float,
    private val action: MutableState<JSONObject?>,
    private val selectedFile: MutableState<JSONObject?>,
) {
    /**
     * Branch order matters: the calls page applies only when no chat is open, and any open chat
     * wins over the tab.
     */
    @Composable
    operator fun invoke(padding: PaddingValues){
        // Only the top padding is applied here, so the missed-calls page handles the bottom inset
        // itself.
        if (state.chat == null && mainTab.value == "calls") MissedCallsPage(state,model,Modifier.padding(PaddingValues(top = padding.calculateTopPadding())),onCall)
        else if(state.chat!=null){
            // consumeWindowInsets marks the padding as used, so insets-aware children inside do
            // not add it again.
            Box(Modifier.padding(padding).consumeWindowInsets(padding).fillMaxSize()){
                // theme is the wallpaper version string for the current mode, taken from
                // me.wallpapers under "oled" or "light"; it is empty when the profile has no
                // wallpapers object.
                val wallpapers=state.me?.optJSONObject("wallpapers");val theme=if(wallpapers!=null)wallpapers.optString(if(dark.value)"oled" else "light") else "";val wallpaperHeight=fixedWallpaperHeight()
                // The version goes in as query parameter v, so a new wallpaper gives a new URL.
                // Unbounded wrapContentHeight plus requiredHeight keeps the image at a fixed
                // height anchored to the top, even when the box is shorter.
                if(theme.isNotBlank()&&wallpaperEnabled)AsyncImage(model.api.url("/profile/wallpaper/${if(dark.value)"oled" else "light"}").newBuilder().addQueryParameter("v",theme).build().toString(),null,Modifier.fillMaxWidth().wrapContentHeight(align=Alignment.Top,unbounded=true).requiredHeight(wallpaperHeight).align(Alignment.TopStart),contentScale=ContentScale.Crop)
                // The gradient's top colour drops to 0.4 alpha whenever theme is non-blank,
                // letting the wallpaper show through; this depends on theme alone, not on
                // wallpaperEnabled.
                Column(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(eliBackground.copy(alpha=if(theme.isNotBlank())0.4f else 1f),eliPanel.copy(alpha=0.25f)))),verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){
                    SyncStatus(state,model)
                    if(!state.chat?.data?.optString("favorite_owner").isNullOrBlank())FavoriteCategoryBar(model)
                    val chatKey=state.chat?.key
                    // openedAt is reset when the chat changes and refreshed every minute below; it
                    // feeds the timeline's day key.
                    val openedAt=remember(chatKey){mutableLongStateOf(System.currentTimeMillis())}
                    LaunchedEffect(chatKey){while(true){delay(60_000);openedAt.longValue=System.currentTimeMillis()}}
                    // Scroll distance starts again from zero for each chat.
                    val scrollProgress=remember(chatKey){mutableFloatStateOf(0f)}
                    // Accumulates scroll distance for the bubble gradient shift
                    val scrollEffect=remember(gradientEnabled){object:NestedScrollConnection{
                        /**
                         * Adds the distance the list actually scrolled and returns Offset.Zero, so
                         * it only observes and never takes scroll from the parent.
                         */
                        override fun onPostScroll(consumed:Offset,available:Offset,source:NestedScrollSource):Offset{if(gradientEnabled)scrollProgress.floatValue+=consumed.y;return Offset.Zero}
                    }}
                    val bubbleGradientProgress=if(gradientEnabled)bubbleGradientShift(scrollProgress.floatValue)else 0f
                    val currentChat=state.chat!!
                    // Saved by chat key, so the scroll position survives recreation but each chat
                    // gets its own state.
                    val list=rememberSaveable(currentChat.key,saver=LazyListState.Saver){LazyListState()}
                    // openedAt changes every minute, but the key uses only its local day, so the
                    // timeline is rebuilt on new messages, a new day or a time-zone change. A
                    // minute-by-minute tick alone does not rebuild it.
                    val timeline=remember(state.messages,localMessageDay(openedAt.longValue/1000.0),TimeZone.getDefault().id){historyTimeline(state.messages,openedAt.longValue)}
                    // The collectors below run for as long as a chat is open and read
                    // currentState, so they see the latest AppState without restarting.
                    val currentState by rememberUpdatedState(state)
                    val lastMessageId=state.messages.lastOrNull()?.optString("id")
                    // Keeps the visible header in place when the model replaces the history
                    DisposableEffect(currentChat.key,list){
                        // Records each visible item's key and offset before the swap.
                        // historyHeaderAnchor then finds that header's index and offset in the new
                        // timeline. A null result leaves the position untouched.
                        val preserve:(List<JSONObject>)->Unit={messages->val visible=list.layoutInfo.visibleItemsInfo.map{it.key.toString() to it.offset};historyHeaderAnchor(historyTimeline(messages),visible)?.let{(index,offset)->list.requestScrollToItem(index,offset)}}
                        model.preserveHistoryViewport=preserve
                        // Clears the hook only if it is still this closure, so a newer chat's
                        // registration is not wiped when disposals overlap.
                        onDispose{if(model.preserveHistoryViewport===preserve)model.preserveHistoryViewport=null}
                    }
                    val lastShownId=remember(currentChat.key){mutableStateOf<String?>(null)}
                    val initialScrollDone=remember(currentChat.key){mutableStateOf(false)}
                    LaunchedEffect(currentChat.key,lastMessageId,state.chatLoading){
                        // Does nothing while loading, with no messages, or when the newest id has
                        // already been handled, so the effect runs once per new last message.
                        if(state.chatLoading||lastMessageId==null||timeline.isEmpty()||lastMessageId==lastShownId.value)return@LaunchedEffect
                        // The first load always jumps to the end. Later messages scroll only if
                        // the list is already at the bottom. For example, a reader scrolled up
                        // with canScrollForward true stays where they are.
                        if(!initialScrollDone.value||!list.canScrollForward)list.scrollToItem(timeline.lastIndex)
                        lastShownId.value=lastMessageId
                        // This flag also hides the list (alpha 0) until that first jump, so the
                        // top of history never flashes.
                        initialScrollDone.value=true
                    }
                    val canFollowLatest=remember(currentChat.key){mutableStateOf(true)}
                    val viewportMoved=remember(currentChat.key){mutableStateOf(false)}
                    // Any user or programmatic scroll marks the viewport as moved and stops
                    // following the latest message.
                    LaunchedEffect(currentChat.key,list){snapshotFlow{list.isScrollInProgress}.collect{active->if(active){viewportMoved.value=true;canFollowLatest.value=false}}}
                    // Reaching the bottom, where nothing newer is below, restores following and
                    // clears the moved flag.
                    LaunchedEffect(currentChat.key,list){snapshotFlow{list.canScrollForward}.collect{hasNewer->if(!hasNewer){canFollowLatest.value=true;viewportMoved.value=false}}}
                    LaunchedEffect(currentChat.key,list,initialScrollDone.value){
                        // collectLatest restarts on each pair change, and the effect restarts when
                        // the first scroll is done. markRead fires only when the list is at the
                        // bottom, idle, past the first scroll and not showing a focused history
                        // window.
                        snapshotFlow{list.canScrollForward to list.isScrollInProgress}.collectLatest{(hasNewer,isScrolling)->
                            val latest=currentState;if(!hasNewer&&!isScrolling&&initialScrollDone.value&&!latest.historyFocus)model.markRead()
                        }
                    }
                    val pinnedExpanded=remember(currentChat.key){mutableStateOf(false)}
                    // Up to two pinned messages, newest first.
                    val pinnedMessages=state.pinned.takeLast(2).asReversed()
                    // A change in the pinned count collapses the bar again.
                    LaunchedEffect(pinnedMessages.size){pinnedExpanded.value=false}
                    // Tapping toggles between only the newest pin and both pins, each cut to one
                    // line.
                    if(pinnedMessages.isNotEmpty()){Surface(color=eliPanel){Column(Modifier.fillMaxWidth().clickable{pinnedExpanded.value=!pinnedExpanded.value}.padding(8.dp)){(if(pinnedExpanded.value)pinnedMessages else pinnedMessages.take(1)).forEach{pin->Text(pin.optString("text"),maxLines=1,overflow=TextOverflow.Ellipsis)}}}}
                    // Forward collects the selected messages in timeline order into batchForward.
                    // The delete icon appears only if canDeleteMessage allows every selected
                    // message; an empty match passes vacuously but the bar is hidden then.
                    if(selectedMessages.value.isNotEmpty()){Row(Modifier.fillMaxWidth().background(eliPanel).padding(horizontal=8.dp),verticalAlignment=Alignment.CenterVertically){EliIcon(Icons.Rounded.Close,"Отменить выбор",{selectedMessages.value=emptySet()});Text("Выбрано: ${selectedMessages.value.size}",Modifier.weight(1f));EliIcon(Icons.Rounded.Forward,"Переслать выбранные",{batchForward.value=state.messages.filter{it.optString("id") in selectedMessages.value}});if(state.messages.filter{it.optString("id") in selectedMessages.value}.all{canDeleteMessage(state.me,it)}){EliIcon(Icons.Rounded.DeleteOutline,"Удалить выбранные",{batchDelete.value=true})}}}
                    // Keyed on the message count, so a jump target not yet loaded is retried as
                    // more messages arrive. consumeMessageJump is called only once the target is
                    // found and scrolled to.
                    LaunchedEffect(state.jumpMessageId,state.messages.size){
                        val target=state.jumpMessageId?:return@LaunchedEffect
                        val position=historyPosition(timeline,target)
                        if(position!=null){list.scrollToItem(position.first,position.second);model.consumeMessageJump()}
                    }
                    // The checks go in order: loading, then an error with no messages (retry calls
                    // reloadChat), then empty history, then the list. An error with messages
                    // already loaded still shows the list.
                    if(state.chatLoading)Box(Modifier.weight(1f).fillMaxWidth(),contentAlignment=Alignment.Center){CircularProgressIndicator(Modifier.size(28.dp),color=eliBlue,strokeWidth=2.dp)}
                    else if(state.chatLoadError.isNotBlank()&&state.messages.isEmpty())Box(Modifier.weight(1f),contentAlignment=Alignment.Center){EliEmpty(Icons.Rounded.CloudOff,"Не удалось загрузить переписку",state.chatLoadError,"Повторить",model::reloadChat)}
                    else if(state.messages.isEmpty())Box(Modifier.weight(1f),contentAlignment=Alignment.Center){EliEmpty(Icons.Rounded.WavingHand,"Начало переписки","Отправьте сообщение или позвоните")}
                    else Box(Modifier.weight(1f)){
                        // Bubbles read the scroll-driven gradient shift through
                        // LocalBubbleGradient; it stays 0 when the gradient is off.
                        CompositionLocalProvider(LocalBubbleGradient provides bubbleGradientProgress){
                            LazyColumn(Modifier.fillMaxSize().nestedScroll(scrollEffect).alpha(if(initialScrollDone.value)1f else 0f),state=list,contentPadding=PaddingValues(start=timelineGutter.dp)){
                                items(timeline.size){index->HistoryTimelineItem(timeline[index],state,model,selectedMessages,action,selectedFile)}
                            }
                        }
                        // Shown when newer items are below or a history window is focused. In
                        // focus mode the model loads the latest messages, since the loaded window
                        // may not contain them; otherwise it animates to the last item, with maxOf
                        // guarding an empty list.
                        if(list.canScrollForward||state.historyFocus)SmallFloatingActionButton({if(state.historyFocus)model.latestMessages() else chatScope.launch{list.animateScrollToItem(maxOf(0,list.layoutInfo.totalItemsCount-1))}},Modifier.align(Alignment.BottomEnd).padding(12.dp),containerColor=eliPanel){Icon(Icons.Rounded.KeyboardArrowDown,null)}
                    }
                }
            }
        }
        else {
                // The chat list, shown when no chat is open and the tab is not calls.
                Column(Modifier.padding(PaddingValues(top = padding.calculateTopPadding())).fillMaxSize(),verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){
                        SyncStatus(state,model)
                        if(!state.chat?.data?.optString("favorite_owner").isNullOrBlank())FavoriteCategoryBar(model)
                        // The query filters chat names below. The clear icon appears only while
                        // text is present.
                        OutlinedTextField(value=query.value,onValueChange={query.value=it},Modifier.fillMaxWidth().padding(horizontal=20.dp,vertical=10.dp),placeholder={Text("Поиск")},leadingIcon={Icon(Icons.Rounded.Search,null)},trailingIcon={if(query.value.isNotEmpty())EliIcon(Icons.Rounded.Close,"Очистить поиск",{query.value=""})},singleLine=true,shape=RoundedCornerShape(18.dp))
                        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal=20.dp),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){
                            // The chip label itself is stored in filter, and the when below
                            // matches these exact strings.
                            listOf("Все","Непрочитанные","Личные","Группы","Архив").forEach{FilterChip(selected=filter.value==it, onClick = { filter.value=it },label={Text(it)})}
                        }
                        // The archive key is "group:" or "private:" plus the id. Archived chats
                        // appear only under Архив and all others only outside it. The name match
                        // ignores case, so the query "ан" matches "Анна".
                        val chats=state.chats.filter{(((if(it.group)"group:" else "private:")+it.id) in archived) == (filter.value=="Архив") && it.name.contains(query.value,true) && when(filter.value){"Непрочитанные"->it.unread>0;"Группы"->it.group;"Личные"->!it.group;else->true}}
                        LazyColumn(Modifier.fillMaxSize(),contentPadding=PaddingValues(bottom=padding.calculateBottomPadding()+12.dp)){
                            // Incoming requests come first and ignore the search and filter.
                            val incoming=state.requests.filter{it.optString("direction")=="incoming"}
                            items(incoming.size){i->val r=incoming[i];val initiator=r.optJSONObject("initiator")?:JSONObject()
                              // The title falls back from display_name to username to a fixed
                              // placeholder when both are blank.
                              val title=initiator.optString("display_name").ifBlank{initiator.optString("username")}.ifBlank{"Неизвестный пользователь"};Column(Modifier.animateItem()){Text("Запрос в чат",Modifier.padding(horizontal=18.dp,vertical=8.dp),fontWeight=FontWeight.Bold)
                              Text(if(r.optString("request_type")=="group")"$title хочет добавить вас в группу «${r.optString("group_name")}»"else"$title хочет начать диалог",Modifier.padding(horizontal=18.dp,vertical=4.dp))
                              // Accept and decline both call resolveRequest with the request id,
                              // passing true or false.
                              Row(Modifier.padding(horizontal=8.dp),verticalAlignment=Alignment.CenterVertically){TextButton({model.resolveRequest(r.optString("request_id"),true)}){Text("Принять")}
                              TextButton({model.resolveRequest(r.optString("request_id"),false)}){Text("Отклонить")}}}
                            }
                            // Only under Все with a blank query is the list split into a groups
                            // section and a chats section, each header drawn only if it has rows.
                            // Every other case is one flat list. Rows are keyed by chat key, and
                            // openChat receives the group flag.
                            if(filter.value=="Все"&&query.value.isBlank()){if(chats.any{it.group}) item{SectionHeader(Icons.Rounded.Group,"Группы")};items(chats.filter{it.group}.size,key={chats.filter{it.group}[it].key}){i->ChatRow(chats.filter{it.group}[i],model.avatar(chats.filter{it.group}[i].avatar),{model.openChat(chats.filter{it.group}[i].id,true)},modifier=Modifier.animateItem())};if(chats.any{!it.group}) item{SectionHeader(Icons.Default.ChatBubble,"Чаты")};items(chats.filter{!it.group}.size,key={chats.filter{!it.group}[it].key}){i->ChatRow(chats.filter{!it.group}[i],model.avatar(chats.filter{!it.group}[i].avatar),{model.openChat(chats.filter{!it.group}[i].id,false)},modifier=Modifier.animateItem())}} else items(chats.size,key={chats[it].key}){i->ChatRow(chats[i],model.avatar(chats[i].avatar),{model.openChat(chats[i].id,chats[i].group)},modifier=Modifier.animateItem())}
                            // The empty state checks only the filtered chats, so it still appears
                            // under pending requests. Найти sets find to true.
                            if(chats.isEmpty())item{EliEmpty(Icons.AutoMirrored.Rounded.Chat,"Чатов пока нет","Начните диалог из контактов или создайте группу.","Найти"){find.value=true}}
                        }
                }
            }
    }
}
