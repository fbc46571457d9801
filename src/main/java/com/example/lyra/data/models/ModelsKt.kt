package com.example.lyra.data.models
