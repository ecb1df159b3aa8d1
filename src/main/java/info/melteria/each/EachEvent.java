/*
 * Kinds of message passed between screens over the EventBus; each EventBusEvent carries one as its
 * type.
 */
package info.melteria.each;

public enum EachEvent {
    NewMessageReceived,
    UsernameRetrieved,
    FriendsOrderByMatching,
    FriendsOrderByDistance,
    LocatingFailed,
    ChatAccountConflict,
    RegisterFinished,
    HisInfoChanged,
    SearchNewFriends,
    DislikeUser,
    ShowNextUser,
    UndeleteUser,
    PublishNewPost
}
