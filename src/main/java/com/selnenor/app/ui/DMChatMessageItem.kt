/*
 * Draws one chat message as a rounded bubble with a small timestamp under it. The bubble sits at
 * the right when the current user sent it and at the left otherwise. The timestamp text comes from
 * dmTime applied to the message's createdAt.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenor.app.data.DMMessage

/**
 * isMine compares fromId with myId and picks the alignment, fill, border and text colour. For
 * example, fromId 7 with myId 7 gives an end-aligned amber bubble with black text.
 */
@Composable
internal fun DMChatMessageItem(scope: LazyItemScope, i: Int, msgs: List<DMMessage>, myId: Int, colors: DFColors) { val m=msgs[i]; val isMine=m.fromId==myId; Row(Modifier.fillMaxWidth(), horizontalArrangement=if(isMine) Arrangement.End else Arrangement.Start, verticalAlignment=Alignment.Top){
        // The 280dp cap makes long text wrap, and the horizontal alignment keeps the timestamp on
        // the same side as its bubble.
        Column(Modifier.widthIn(max=280.dp), verticalArrangement=Arrangement.Top, horizontalAlignment=if(isMine) Alignment.End else Alignment.Start){
            // Clipping before the background keeps the fill inside the 12dp corners. The padding
            // comes last, so it adds space inside the drawn bubble. Own messages get a transparent
            // border.
            Text(m.content,
                Modifier.clip(RoundedCornerShape(12.dp)).background(if(isMine) colors.amber.copy(.92f) else colors.card).border(1.dp,if(isMine) Color.Transparent else colors.border.copy(.5f),RoundedCornerShape(12.dp)).padding(horizontal=12.dp,vertical=8.dp),
                color=if(isMine) Color.Black else colors.textPrimary, fontSize=15.sp)
            Spacer(Modifier.height(2.dp))
            Text(dmTime(m.createdAt), color=colors.textSecondary.copy(.7f), fontSize=9.sp)
        }
    } }
