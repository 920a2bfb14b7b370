/*
 * Lays out one chat message as a bubble. The role decides the bubble's side and shape. The colour
 * is checked in order, errors first, then the user's colour, then the reply colour, so an error
 * from either side shows in the error colours. Inside the bubble, an agent icon heads the text
 * when isAgent is set, and a retry button follows a reply only when onRegenerate is given.
 */
package ch.inss.aimobile.ui.screen.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.inss.aimobile.R
import ch.inss.aimobile.data.model.ChatMessage
import ch.inss.aimobile.ui.theme.AssistantBubble
import ch.inss.aimobile.ui.theme.UserBubble

/**
 * A finished message: the user's on the right, replies on the left (an agent's marked with an
 * icon, an error in the error colours). [onRegenerate], when given, puts a retry button under a reply.
 */
@Composable
fun MessageBubble(message: ChatMessage, onRegenerate: (() -> Unit)?) {
    // Any role other than ROLE_USER is treated as a reply: it sits on the left and can get the
    // retry button.
    val isUser = message.role == ChatMessage.ROLE_USER
    // The row fills the width so its arrangement can push the bubble to either edge, and the
    // bubble is capped at 300 dp wide, so long content wraps inside it.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start
    ) {
        // The smaller corner points to the side the bubble sits on, as in the streaming bubble.
        Surface(
            modifier = Modifier.widthIn(max = 300.dp),
            shape = if (isUser) RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp) else RoundedCornerShape(16.dp, 16.dp, 16.dp, 4.dp),
            color = when {
                message.isError -> MaterialTheme.colorScheme.errorContainer
                isUser -> UserBubble
                else -> AssistantBubble
            }
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                if (message.isAgent) {
                    Icon(
                        Icons.Default.SmartToy,
                        contentDescription = stringResource(R.string.chat_bubble_agent_cd),
                        modifier = Modifier.size(16.dp)
                    )
                }
                Text(message.content, style = MaterialTheme.typography.bodyMedium)
                if (!isUser && onRegenerate != null) {
                    // The button passes the tap straight to onRegenerate; which reply is produced
                    // again is left to the caller's lambda.
                    IconButton(onClick = onRegenerate) {
                        Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.common_retry))
                    }
                }
            }
        }
    }
}
