package com.evrato.antidementiaprotector_kso

import androidx.appcompat.app.AppCompatActivity

// 게임 선택 화면 : MainActivity opens it; nothing says what it shows, so it stays empty.
class GameSelection : AppCompatActivity()
